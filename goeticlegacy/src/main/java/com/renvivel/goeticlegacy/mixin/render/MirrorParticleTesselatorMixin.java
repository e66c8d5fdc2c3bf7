package com.renvivel.goeticlegacy.mixin.render;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.vertex.Tesselator;
import com.renvivel.goeticlegacy.client.megastructure.MirrorCaptureBuffers;

import net.minecraft.client.particle.ParticleEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While a mirror capture holds its buffers, particles are tesselated into the capture's own
 * tesselator, whose batch the capture checks and flushes when it closes.
 */
@Mixin(ParticleEngine.class)
public abstract class MirrorParticleTesselatorMixin {
    @ModifyExpressionValue(method = "render", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/vertex/Tesselator;getInstance()Lcom/mojang/blaze3d/vertex/Tesselator;"))
    private Tesselator goeticlegacy$mirrorTesselator(Tesselator original) {
        Tesselator mirror = MirrorCaptureBuffers.particleTesselator();
        return mirror == null ? original : mirror;
    }
}
