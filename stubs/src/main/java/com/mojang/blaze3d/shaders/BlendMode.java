// Stand-in for com.mojang.blaze3d.shaders.BlendMode (host/library type; only what the mod uses).
package com.mojang.blaze3d.shaders;

/** Holds a blend setup; apply only records it as the last one applied. */
public class BlendMode {
    private static BlendMode lastApplied;

    private final boolean opaque;
    private final boolean separate;
    private final int srcColorFactor;
    private final int dstColorFactor;
    private final int srcAlphaFactor;
    private final int dstAlphaFactor;
    private final int blendFunc;

    public BlendMode() {
        this(true, false, 1, 0, 1, 0, 32774);
    }

    public BlendMode(int srcFactor, int dstFactor, int blendFunc) {
        this(false, false, srcFactor, dstFactor, srcFactor, dstFactor, blendFunc);
    }

    private BlendMode(boolean opaque, boolean separate, int srcColorFactor, int dstColorFactor, int srcAlphaFactor,
                      int dstAlphaFactor, int blendFunc) {
        this.opaque = opaque;
        this.separate = separate;
        this.srcColorFactor = srcColorFactor;
        this.dstColorFactor = dstColorFactor;
        this.srcAlphaFactor = srcAlphaFactor;
        this.dstAlphaFactor = dstAlphaFactor;
        this.blendFunc = blendFunc;
    }

    public void m_85526_() {
        // The game's apply skips a mode equal to the last one and sets GL blending; this stub does
        // neither.
        lastApplied = this;
    }
}
