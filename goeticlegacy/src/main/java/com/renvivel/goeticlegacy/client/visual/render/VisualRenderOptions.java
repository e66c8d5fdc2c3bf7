/*
 * Declares chainable render-policy setters for a visual: render type, full brightness, frustum
 * culling and shadow casting.
 */
package com.renvivel.goeticlegacy.client.visual.render;

import net.minecraft.client.renderer.RenderType;

/** Fluent render policy settings for a visual. */
public interface VisualRenderOptions {
    VisualRenderOptions renderType(RenderType renderType);

    VisualRenderOptions fullBright(boolean fullBright);

    VisualRenderOptions frustumCulling(boolean frustumCulling);

    VisualRenderOptions castShadows(boolean castShadows);
}
