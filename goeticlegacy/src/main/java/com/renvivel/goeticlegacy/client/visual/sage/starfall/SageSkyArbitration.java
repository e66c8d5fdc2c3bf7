/*
 * Among starfall scenes that are no longer charging and are inside their sky window, picks the one
 * with the smallest m_20238_ to the camera position. The sky belongs to starfall only when that
 * scene's reveal and retreat values are both above zero at the current time in seconds. When
 * StarfallShaders.sky is null the answer is false.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/** Decides whether the nearest active starfall scene currently owns the sky. */
public final class SageSkyArbitration {
    private SageSkyArbitration() {
    }

    public static boolean starfallOwnsSky(
            ClientLevel level, float partialTick, Camera camera
    ) {
        if (StarfallShaders.sky == null) {
            return false;
        }
        final double now = level.m_46467_() + (double) partialTick;
        SageStarfallEntity nearest = null;
        // Starting threshold: scenes whose m_20238_ is 65536.0 or more are never chosen.
        double distance = 65536.0;
        for (Entity entity : level.m_104735_()) {
            // A scene qualifies only while now, including the partial tick, is in [started,
            // started + skyTicks).
            if (!(entity instanceof SageStarfallEntity scene)
                    || scene.charging() || now < scene.started()
                    || now - scene.started() >= scene.skyTicks()) {
                continue;
            }
            final double d = scene.m_20238_(camera.m_90583_());
            if (d < distance) {
                nearest = scene;
                distance = d;
            }
        }
        if (nearest == null) {
            return false;
        }
        // Ticks become seconds at 20 per second, so 30 ticks after started gives 1.5.
        final double seconds = (now - nearest.started()) / 20.0;
        return nearest.reveal(seconds) > 0.0 && nearest.retreat(seconds) > 0.0;
    }
}
