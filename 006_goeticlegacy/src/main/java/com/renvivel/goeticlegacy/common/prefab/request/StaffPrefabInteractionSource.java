/*
 * Captures a staff stack's settings at one moment as an immutable interaction source. freeze reads
 * the process interval, speed multiplier and effects flag into a JobExecutionProfile and maps the
 * block-replace byte to a placement policy. sourceId always reports the same fixed identifier.
 */
package com.renvivel.goeticlegacy.common.prefab.request;

import com.renvivel.goeticlegacy.common.prefab.job.BlockPlacementPolicy;
import com.renvivel.goeticlegacy.common.prefab.job.JobExecutionProfile;
import com.renvivel.goeticlegacy.common.prefab.util.StaffState;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record StaffPrefabInteractionSource(JobExecutionProfile executionProfile,
                                           BlockPlacementPolicy placementPolicy) implements PrefabInteractionSource {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_shaping_staff");

    /**
     * Both components are required, and a null for either fails at construction.
     */
    public StaffPrefabInteractionSource {
        Objects.requireNonNull(executionProfile, "executionProfile");
        Objects.requireNonNull(placementPolicy, "placementPolicy");
    }

    public static StaffPrefabInteractionSource freeze(ItemStack stack) {
        var profile = new JobExecutionProfile(StaffState.getProcessInterval(stack), StaffState.getSpeedMultiplier(stack), StaffState.getEffectsEnabled(stack));
        return new StaffPrefabInteractionSource(profile, placementPolicy(StaffState.getBlockReplaceCheck(stack)));
    }

    /**
     * Bytes 1, 2 and 3 give CHECK_THEN_OVERWRITE; any other value, such as 0 or -1, falls to
     * FORCE_OVERWRITE.
     */
    static BlockPlacementPolicy placementPolicy(byte blockReplaceCheck) {
        return switch (blockReplaceCheck) {
            case 1 -> BlockPlacementPolicy.CHECK_THEN_OVERWRITE;
            case 2,
                 3 -> BlockPlacementPolicy.CHECK_THEN_OVERWRITE;
            default -> BlockPlacementPolicy.FORCE_OVERWRITE;
        };
    }

    @Override
    public ResourceLocation sourceId() {
        return ID;
    }
}
