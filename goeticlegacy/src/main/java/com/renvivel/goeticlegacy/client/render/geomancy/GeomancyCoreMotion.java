/*
 * Turns the millisecond clock into the Geomancy Core's motion values: a wrapped time in seconds, a
 * GUI bob and its model-space form, a steady spin, a pose transform combining bob and spin, and
 * four shader phases.
 */
package com.renvivel.goeticlegacy.client.render.geomancy;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.Util;

/**
 * Shared motion equations for the turning Geomancy Core, driven by wall-clock seconds.
 */
public final class GeomancyCoreMotion {
    private GeomancyCoreMotion() {
    }

    public static float timeSeconds() {
        // Wraps every 360,000 ms, so time runs from 0 to just under 360.
        return (Util.m_137550_() % 360_000L) / 1_000.0F;
    }

    public static float guiOffset(float time) {
        // The period is 1.8 s and the amplitude is 0.85, so time 0.45 gives -0.85 and modelOffset
        // gives 0.053125.
        return (float) (-0.85D * Math.sin(time * Math.PI * 2.0D / 1.8D));
    }

    public static float modelOffset(float time) {
        return -guiOffset(time) / 16.0F;
    }

    public static float heldRotationDegrees(float time) {
        // Six degrees a second, one full turn per minute; time 15 gives 90.
        return (time % 60.0F) * 6.0F;
    }

    public static void applyHeldMotion(PoseStack pose, float time, boolean amethyst) {
        float x = amethyst ? 0.03221043F : 0.0F;
        float y = amethyst ? 0.67798495F : 0.01582125F;
        float z = 0.03125F;
        // The bob is applied first. Translating to the pivot, rotating, then translating back
        // makes the model spin about that point rather than the origin.
        pose.m_252880_(0.0F, modelOffset(time), 0.0F);
        pose.m_252880_(x, y, z);
        pose.m_252781_(Axis.f_252436_.m_252977_(heldRotationDegrees(time)));
        pose.m_252880_(-x, -y, -z);
    }

    /**
     * Java % keeps the dividend's sign, so the negative-rate entries lie in (-2π, 0] and the last
     * entry lies in (-1, 0].
     */
    public static float[] materialPhases(double seconds) {
        double tau = Math.PI * 2.0D;
        return new float[]{
                (float) ((seconds * 0.34D) % tau),
                (float) ((-seconds * 0.48D) % tau),
                (float) ((seconds * 0.65D) % tau),
                (float) ((-seconds / 3.8D) % 1.0D),
        };
    }

    public static float[] materialPhases() {
        return materialPhases(Util.m_137550_() / 1_000.0D);
    }
}
