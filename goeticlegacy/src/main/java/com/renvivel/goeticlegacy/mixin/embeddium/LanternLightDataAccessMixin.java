/*
 * Merges lantern dynamic light into every value LightDataAccess.getLightmap returns while
 * LanternDynamicLightManager is active. The static target receives only the packed word, so the
 * block position comes from LanternEmbeddiumLightBridge.currentSamplePosition, and the merge
 * matches the sampled block only if that position is current when getLightmap runs. require = 0
 * lets a missing method be skipped rather than fail.
 */
package com.renvivel.goeticlegacy.mixin.embeddium;

import com.renvivel.goeticlegacy.client.visual.lantern.LanternDynamicLightManager;
import com.renvivel.goeticlegacy.client.visual.lantern.LanternEmbeddiumLightBridge;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.model.light.data.LightDataAccess", remap = false)
public abstract class LanternLightDataAccessMixin {
    @Inject(
            method = "getLightmap(I)I",
            at = @At("RETURN"),
            cancellable = true,
            require = 0)
    private static void goeticlegacy$mergeLanternLight(
            int word,
            CallbackInfoReturnable<Integer> callback) {
        if (!LanternDynamicLightManager.isActive()) return;
        BlockPos pos = LanternEmbeddiumLightBridge.currentSamplePosition();
        callback.setReturnValue(LanternDynamicLightManager.mergePackedLight(pos, word, callback.getReturnValueI()));
    }
}
