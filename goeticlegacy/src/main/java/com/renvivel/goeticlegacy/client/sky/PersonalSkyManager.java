package com.renvivel.goeticlegacy.client.sky;

import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Decides who draws the mind and personal court skies: the mod's own sky renderers, or an active
 * shader pack.
 */
@OnlyIn(Dist.CLIENT)
public final class PersonalSkyManager {
    private PersonalSkyManager() {
    }

    /**
     * True while a shader pack is in use. An unknown state (no supported detector installed)
     * counts as no shader pack, so the mod's own sky is drawn.
     */
    public static boolean shaderpackMode() {
        return Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive());
    }
}
