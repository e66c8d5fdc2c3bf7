/*
 * Sets the global GL blend state to ordinary alpha blending, src alpha over one minus src alpha
 * with an add equation, and leaves it set for the draws that follow.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL14;

final class BeamBlendState {
    private BeamBlendState() {
    }

    static void apply() {
        RenderSystem.enableBlend();
        RenderSystem.blendEquation(GL14.GL_FUNC_ADD);
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
    }
}
