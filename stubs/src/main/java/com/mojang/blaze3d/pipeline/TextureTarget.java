// Stand-in for com.mojang.blaze3d.pipeline.TextureTarget (host/library type; only what the mod uses).
package com.mojang.blaze3d.pipeline;

/** A render target created at a given size. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        m_83941_(width, height, clearError);
    }
}
