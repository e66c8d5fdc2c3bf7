/*
 * Captures a player's staff preferences at one moment as an immutable pair of execution profile
 * and block placement policy, and tags every request it sources with one fixed id. freeze feeds
 * the same speed slot into both the process interval and the speed multiplier, reads the execution
 * flag, and maps the block-check slot through placementPolicy. The compact constructor rejects
 * null components.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

/**
 * Stable placement request source for the Void-Shaping Staff.
 */
public record StaffPrefabInteractionSource(
        JobExecutionProfile executionProfile,
        BlockPlacementPolicy placementPolicy) implements PrefabInteractionSource {
    private static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_staff");

    /**
     * Fails fast, using the component name as the exception message.
     */
    public StaffPrefabInteractionSource {
        Objects.requireNonNull(executionProfile, "executionProfile");
        Objects.requireNonNull(placementPolicy, "placementPolicy");
    }

    public static StaffPrefabInteractionSource freeze(Player owner) {
        // Preference slots: 1 = block check, 2 = speed, 3 = execution flag
        byte speed = StaffPreferences.signed(owner, 2);
        var profile = new JobExecutionProfile(StaffState.getProcessInterval(speed),
                StaffState.getSpeedMultiplier(speed), StaffPreferences.flag(owner, 3));
        var policy = placementPolicy(StaffPreferences.signed(owner, 1));
        return new StaffPrefabInteractionSource(profile, policy);
    }

    /**
     * Values 1, 2 and 3 all give CHECK_THEN_OVERWRITE. Any other byte, such as 0 or -1, falls
     * through to FORCE_OVERWRITE.
     */
    static BlockPlacementPolicy placementPolicy(byte blockCheck) {
        return switch (blockCheck) {
            case 1 -> BlockPlacementPolicy.CHECK_THEN_OVERWRITE;
            case 2, 3 ->
                    BlockPlacementPolicy.CHECK_THEN_OVERWRITE;
            default -> BlockPlacementPolicy.FORCE_OVERWRITE;
        };
    }

    @Override
    public ResourceLocation sourceId() {
        return ID;
    }
}
