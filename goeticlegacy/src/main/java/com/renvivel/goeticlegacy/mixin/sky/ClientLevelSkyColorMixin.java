package com.renvivel.goeticlegacy.mixin.sky;

import com.renvivel.goeticlegacy.client.personalcourt.ClientSkyConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives the personal and mind courts a blue sky colour, replacing the
 * colour {@link ClientLevel#getSkyColor(Vec3, float)} would compute.
 *
 * <p>The colour is scaled by the level's star brightness, so the court
 * is darker at night and bright blue by day.</p>
 */
@Mixin(ClientLevel.class)
public abstract class ClientLevelSkyColorMixin
{
    /**
     * Cancelling at HEAD skips the vanilla sky computation entirely; without cancellable = true,
     * setReturnValue would throw.
     */
    @Inject(method = "Lnet/minecraft/client/multiplayer/ClientLevel;getSkyColor(Lnet/minecraft/world/phys/Vec3;F)Lnet/minecraft/world/phys/Vec3;",
            at = @At("HEAD"), cancellable = true)
    private void goeticLegacy$blueSky(Vec3 pos, float partialTick,
            CallbackInfoReturnable<Vec3> cir)
    {
        // Config gate (see ClientSkyConfig.oculusSky).
        if (!ClientSkyConfig.oculusSky()) return;
        // Mixin classes are merged into ClientLevel, so this cast is valid at runtime though the
        // compiler needs the Object step.
        ClientLevel level = (ClientLevel) (Object) this;
        // Only our courts recolour the sky.
        String ns = level.m_46472_().m_135782_().m_135827_();
        String path = level.m_46472_().m_135782_().m_135815_();
        // Both namespace and path must match; other mods' dimensions with the same path keep the
        // vanilla sky.
        if (!"goeticlegacy".equals(ns)) return;
        if (!"personal_court".equals(path) && !"mind_court".equals(path))
            return;

        // Interpolate between a deep-night blue and a bright day blue by the
        // inverse of the star brightness.
        float valueK = 1F - level.m_104811_(partialTick); // higher by day
        // valueK runs 0 to 1, so each channel stays in 0..1: R 0.05 at night to 0.58 by day, G
        // 0.08 to 0.72, B 0.20 to 0.97.
        float x = 0.05F + 0.53F * valueK; // R
        float y = 0.08F + 0.64F * valueK; // G
        float z = 0.20F + 0.77F * valueK; // B (blue channel)
        cir.setReturnValue(new Vec3(x, y, z));
    }
}
