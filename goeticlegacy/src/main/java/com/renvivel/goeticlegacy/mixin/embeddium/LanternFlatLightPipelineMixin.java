/*
 * Merges lantern dynamic light into the light that Embeddium's flat light pipeline reads from the
 * block next to a face. @Pseudo with require = 0 lets the mixin load without Embeddium, and
 * without failing when the injection point is absent.
 */
package com.renvivel.goeticlegacy.mixin.embeddium;

import com.renvivel.goeticlegacy.client.visual.lantern.LanternDynamicLightManager;

import me.jellysquid.mods.sodium.client.model.light.data.LightDataAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.model.light.flat.FlatLightPipeline", remap = false)
public abstract class LanternFlatLightPipelineMixin {
    @Shadow
    @Final
    private LightDataAccess lightCache;

    /**
     * ordinal = 1 hooks only the second return in getOffsetLightmap; the first return keeps its
     * value.
     */
    @Inject(
            method = "getOffsetLightmap",
            at = @At(value = "RETURN", ordinal = 1),
            cancellable = true,
            require = 0)
    private void goeticlegacy$mergeLanternLight(
            BlockPos pos,
            Direction face,
            CallbackInfoReturnable<Integer> callback) {
        // While the manager is inactive, the computed value is returned unchanged. Otherwise the
        // neighbour of pos on face is looked up in the shadowed lightCache, and mergePackedLight
        // receives that position, its cached word and the pipeline's result.
        if (!LanternDynamicLightManager.isActive()) return;
        BlockPos adjacent = pos.m_121945_(face);
        int adjacentWord = this.lightCache.get(adjacent);
        callback.setReturnValue(LanternDynamicLightManager.mergePackedLight(
                adjacent,
                adjacentWord,
                callback.getReturnValueI()));
    }
}
