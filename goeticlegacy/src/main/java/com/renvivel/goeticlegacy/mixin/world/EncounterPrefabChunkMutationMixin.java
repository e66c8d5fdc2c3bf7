/*
 * Reports block writes made through LevelChunk.setBlockState to the encounters of the active
 * PrefabJobRuntime. The report is made at the start of the call, before the new state is applied,
 * and only for chunks whose level is a ServerLevel.
 */
package com.renvivel.goeticlegacy.mixin.world;

import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class EncounterPrefabChunkMutationMixin {
    @Inject(method = "setBlockState", at = @At("HEAD"))
    private void goeticlegacy$invalidateDirectTowerWrite(BlockPos position, BlockState state, boolean moving, CallbackInfoReturnable<BlockState> callback) {
        // The write is reported only when m_62953_() yields a ServerLevel; any other value, null
        // included, fails the instanceof check and skips it.
        if (((LevelChunk)(Object)this).m_62953_() instanceof ServerLevel level) {
            PrefabJobRuntime runtime = PrefabJobRuntime.active();
            // When active() returns null, nothing is reported and the block write proceeds as
            // normal.
            if (runtime != null) runtime.encounters().externalMutation(level, position);
        }
    }
}
