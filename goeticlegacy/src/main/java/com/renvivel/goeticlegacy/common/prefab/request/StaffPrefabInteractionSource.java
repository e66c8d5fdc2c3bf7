/*
 * Reads a player's staff preferences once and fixes them into an execution profile and a block
 * placement policy, reported under one constant source id. freeze reads preference 2 as the speed
 * byte and derives the process interval and speed multiplier from it. It reads flag 3 as the
 * profile's third argument and preference 9 as the placement mode. The returned record keeps the
 * values read during that call.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public record StaffPrefabInteractionSource(
        JobExecutionProfile executionProfile,
        BlockPlacementPolicy placementPolicy
) implements PrefabInteractionSource {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "void_shaping_staff");

    public StaffPrefabInteractionSource {
        Objects.requireNonNull(executionProfile, "executionProfile");
        Objects.requireNonNull(placementPolicy, "placementPolicy");
    }

    public static StaffPrefabInteractionSource freeze(final Player owner) {
        byte speed = StaffPreferences.signed(owner, 2);
        JobExecutionProfile profile = new JobExecutionProfile(
                StaffState.getProcessInterval(speed),
                StaffState.getSpeedMultiplier(speed),
                StaffPreferences.flag(owner, 3));
        var policy = selectedPlacementPolicy(owner);
        return new StaffPrefabInteractionSource(profile, policy);
    }

    public static BlockPlacementPolicy selectedPlacementPolicy(final Player owner) {
        return selectedPlacementPolicy(StaffPreferences.signed(owner, 9));
    }

    /**
     * Mode 0 clears the area before building and 1 overwrites non-air blocks. Every other value,
     * including 2 or -1, falls to REQUIRE_EMPTY_NON_AIR.
     */
    static BlockPlacementPolicy selectedPlacementPolicy(final byte mode) {
        return switch (mode) {
            case 0 -> BlockPlacementPolicy.CLEAR_AREA_THEN_BUILD;
            case 1 -> BlockPlacementPolicy.OVERWRITE_NON_AIR;
            default -> BlockPlacementPolicy.REQUIRE_EMPTY_NON_AIR;
        };
    }

    /**
     * Values 1, 2 and 3 all give CHECK_THEN_OVERWRITE. Zero, negatives and anything above 3 give
     * FORCE_OVERWRITE.
     */
    static BlockPlacementPolicy placementPolicy(final byte blockCheck) {
        return switch (blockCheck) {
            case 1 -> BlockPlacementPolicy.CHECK_THEN_OVERWRITE;
            case 2, 3 -> BlockPlacementPolicy.CHECK_THEN_OVERWRITE;
            default -> BlockPlacementPolicy.FORCE_OVERWRITE;
        };
    }

    /**
     * The id renders as "goeticlegacy:void_shaping_staff", the only source id that
     * ReservedConstructionAdmission.matches accepts.
     */
    @Override
    public ResourceLocation sourceId() {
        return ID;
    }
}
