/*
 * Finds the starfall scene that owns the sky for this frame. It scans the level's entities and
 * keeps the scene that StarfallSkyScope finds applicable and that precedes the current pick. It
 * returns false straight away when the sky shader is not loaded.
 */
package com.renvivel.goeticlegacy.client.visual.sage.starfall;

import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallSkyScope;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/** Decides whether the nearest applicable starfall scene takes over the sky. */
public final class SageSkyArbitration {
    private SageSkyArbitration() {
    }

    public static boolean starfallOwnsSky(ClientLevel level, float partialTick, Camera camera) {
        if (StarfallShaders.sky == null) return false;
        double time = level.m_46467_() + partialTick;
        SageStarfallEntity owner = null;
        var player = Minecraft.m_91087_().f_91074_;
        var viewer = player == null ? camera.m_90583_() : player.m_146892_();
        // The pick starts null, so precedes first sees a null owner; a later candidate replaces
        // the pick only when precedes favours it over the current one.
        for (var entity : level.m_104735_()) {
            if (entity instanceof SageStarfallEntity scene
                    && StarfallSkyScope.applicable(scene, viewer, time)
                    && StarfallSkyScope.precedes(scene, owner, viewer)) {
                owner = scene;
            }
        }
        // If the chosen scene is not revealed, the answer is false; the code does not fall back to
        // another scene.
        return owner != null && StarfallSkyScope.revealed(owner, time);
    }
}
