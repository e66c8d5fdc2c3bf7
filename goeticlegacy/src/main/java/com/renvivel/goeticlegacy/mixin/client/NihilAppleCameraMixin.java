/*
 * Adds a Nihil Apple lean to the camera after vanilla has positioned it each frame. When the
 * visual's clock is running, the timeline turns the time into a lean amount. That amount scales a
 * depth that is passed through a shadowed helper, and also a vertical offset, and both go to the
 * shadowed move method. The lean is skipped while the mirror reflection is being captured.
 */
package com.renvivel.goeticlegacy.mixin.client;

import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleTimeline;
import com.renvivel.goeticlegacy.client.visual.nihilapple.NihilAppleVisual;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class NihilAppleCameraMixin {

    @Shadow
    protected abstract void m_90568_(double lateral, double vertical, double depth);

    @Shadow
    private double m_90566_(double depth) {
        throw new AssertionError();
    }

    /**
     * Injects at the return of setup so the offset is applied on top of vanilla's final placement.
     * require and allow both set to 1 demand exactly one match.
     */
    @Inject(method = "setup(Lnet/minecraft/world/level/BlockGetter;Lnet/minecraft/world/entity/Entity;ZZF)V", at = @At("RETURN"), require = 1, allow = 1)
    private void goeticlegacy$nihilAppleCamera(CallbackInfo ci) {
        // No lean while the mirror reflection is being captured.
        if (MirrorReflectionRenderer.isCapturing()) return;
        double t = NihilAppleVisual.time();
        // A negative time means the visual is not active, and the camera is left untouched.
        if (t < 0.0) return;
        double lean = NihilAppleTimeline.camera(t);
        // With lean 1.0 this passes m_90566_(7.8), negated, as the lateral offset, 0.35 as
        // vertical and 0 as depth. Lean 0 passes m_90566_(0) negated and a vertical offset of 0.
        m_90568_(-m_90566_(7.8 * lean), 0.35 * lean, 0.0);
    }
}
