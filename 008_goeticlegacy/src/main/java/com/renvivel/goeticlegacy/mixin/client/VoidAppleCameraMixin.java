/*
 * Pushes the camera back and up after vanilla has placed it, while the void apple sequence runs.
 * VoidAppleTimeline maps the time from VoidAppleVisual to an amount that scales both offsets.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.voidapple.VoidAppleTimeline;
import com.renvivel.goeticlegacy.client.visual.voidapple.VoidAppleVisual;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Offsets the final camera during the void apple sequence; skipped while a mirror captures. */
@Mixin(Camera.class)
public abstract class VoidAppleCameraMixin {

    @Shadow protected abstract void m_90568_(double distance, double vertical, double horizontal);
    @Shadow private double m_90566_(double distance) { throw new AssertionError(); }

    /**
     * Runs at RETURN so the offset lands on top of the finished vanilla placement. Require and
     * allow make loading fail unless exactly one target matches.
     */
    @Inject(method = "setup(Lnet/minecraft/world/level/BlockGetter;"
            + "Lnet/minecraft/world/entity/Entity;ZZF)V",
            at = @At("RETURN"), require = 1, allow = 1)
    private void goeticlegacy$voidAppleCamera(CallbackInfo ci) {
        if (MirrorReflectionRenderer.isCapturing()) return;
        double t = VoidAppleVisual.time();
        if (t < 0.0) return;
        double amount = VoidAppleTimeline.camera(t);
        // With amount 0.5, m_90566_ gets 7.8 × 0.5 = 3.9, and its result, negated, becomes the
        // distance. The vertical offset is 0.175 and the horizontal one stays 0.
        m_90568_(-m_90566_(7.8 * amount), 0.35 * amount, 0.0);
    }
}
