/*
 * Passes every block-breaking progress update to BurrowingRayAdapter.crack, after
 * LevelRenderer.destroyBlockProgress has finished its own work.
 */
package com.renvivel.goeticlegacy.mixin.render;

import com.renvivel.goeticlegacy.client.visual.beam.BurrowingRayAdapter;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Forwards block-breaking crack progress to {@link BurrowingRayAdapter}.
 */
@Mixin(LevelRenderer.class)
public abstract class BurrowingCrackInputMixin {
    @Inject(method = "destroyBlockProgress", at = @At("TAIL"))
    private void vfx$crack(int breakerId, BlockPos pos, int progress, CallbackInfo ci) {
        // The breakerId, position and progress are forwarded exactly as received.
        BurrowingRayAdapter.crack(breakerId, pos, progress);
    }
}
