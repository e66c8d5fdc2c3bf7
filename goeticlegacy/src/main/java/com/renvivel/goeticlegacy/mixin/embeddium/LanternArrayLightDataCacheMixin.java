package com.renvivel.goeticlegacy.mixin.embeddium;

import com.renvivel.goeticlegacy.client.visual.lantern.LanternEmbeddiumLightBridge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records the block position Embeddium's light cache is asked for, so LanternLightDataAccessMixin
 * merges the held lantern's light into that position's packed word.
 */
@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.model.light.data.ArrayLightDataCache", remap = false)
public abstract class LanternArrayLightDataCacheMixin {
    @Inject(method = "get(III)I", at = @At("HEAD"), require = 0)
    private void goeticlegacy$captureSample(int x, int y, int z, CallbackInfoReturnable<Integer> callback) {
        LanternEmbeddiumLightBridge.capture(x, y, z);
    }
}
