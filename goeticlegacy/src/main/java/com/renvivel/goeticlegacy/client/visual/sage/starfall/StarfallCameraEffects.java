/*
 * Tilts the camera pitch when Starfall impacts land nearby. Every wave and star landing of each
 * scene in its sky window, plus ten tracked landings during a finale, yields a kick. Only the
 * strongest kick survives, scaled by the configured shake.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;
import com.renvivel.goeticlegacy.config.SpellVisualConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class StarfallCameraEffects {
    private StarfallCameraEffects() {}

    /** Preserve ordinary mouse look while layering recoil over the actual view. */
    @SubscribeEvent
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // No kick while a screen or overlay is open, while paused, or during a mirror capture.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91080_ != null
                || minecraft.m_91265_() != null || minecraft.m_91104_()
                || MirrorReflectionRenderer.isCapturing()) return;

        // The config percentage times an options value. For example, 50 and 1.0 give 0.5, and zero
        // or less disables the effect.
        double configured = SpellVisualConfig.STARFALL_IMPACT_SHAKE.get() / 100.0
                * minecraft.f_91066_.m_231924_().m_231551_();
        if (configured <= 0.0) return;

        double now = minecraft.f_91073_.m_46467_() + event.getPartialTick();
        double max = 0.0;
        Vec3 camera = event.getCamera().m_90583_();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof SageStarfallEntity starfall)) continue;
            double age = (now - starfall.started()) / 20.0;
            // Age is in seconds, and scenes outside [0, skyTicks/20) are skipped.
            if (age < 0.0 || age >= starfall.skyTicks() / 20.0) continue;
            for (int wave = 0; wave < starfall.rounds(); wave++) {
                for (int star = 0; star < starfall.perRound(); star++) {
                    max = StarfallImpactKick.strongest(max, kick(starfall.landing(wave, star), camera,
                            age - starfall.impactTick(wave, star) / 20.0, starfall.blastRadius()));
                }
            }
            if (starfall.finale()) {
                for (int lunar = 0; lunar < 10; lunar++) {
                    max = StarfallImpactKick.strongest(max, kick(starfall.trackedLanding(lunar), camera,
                            age - starfall.trackedImpactTick(lunar) / 20.0, starfall.blastRadius()));
                }
            }
        }
        // Added to the angle that mouse look has already produced, so looking around stays intact.
        event.setPitch(event.getPitch() + (float) (max * configured));
    }

    /**
     * A null landing contributes 0. Otherwise the curve gets the seconds since impact (negative
     * before it lands), the camera distance and the blast radius.
     */
    private static double kick(Vec3 impact, Vec3 camera, double already, double radius) {
        return impact == null ? 0.0
                : StarfallImpactKick.pitch(already, impact.m_82554_(camera), radius);
    }
}
