// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (host/library type; only what the mod uses).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;

/**
 * An off-screen framebuffer: its sizes, ids, clear colour, filter and stencil flag. Creating
 * buffers hands out fresh ids; binding, clearing and blitting draw nothing. The readable width,
 * height and frameBufferId are kept equal to their SRG fields by this class.
 */
public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    public int f_83917_;
    public int f_83918_;
    public final boolean f_83919_;
    public int f_83920_ = -1;
    public int width;
    public int height;
    public int frameBufferId = -1;
    protected int f_83923_ = -1;
    protected int f_83924_ = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    public int f_83926_;
    private boolean stencilEnabled;

    public RenderTarget(boolean useDepth) {
        this.f_83919_ = useDepth;
    }

    public void m_83941_(int width, int height, boolean clearError) {
        m_83930_();
        m_83950_(width, height, clearError);
    }

    public void m_83930_() {
        if (f_83924_ > -1) {
            TextureUtil.releaseTextureId(f_83924_);
            f_83924_ = -1;
        }
        if (f_83923_ > -1) {
            TextureUtil.releaseTextureId(f_83923_);
            f_83923_ = -1;
        }
        if (f_83920_ > -1) {
            GlStateManager._glDeleteFramebuffers(f_83920_);
            f_83920_ = -1;
            frameBufferId = -1;
        }
    }

    public void destroyBuffers() {
        m_83930_();
    }

    public void m_83950_(int width, int height, boolean clearError) {
        this.f_83917_ = width;
        this.f_83918_ = height;
        this.f_83915_ = width;
        this.f_83916_ = height;
        this.width = width;
        this.height = height;
        this.f_83920_ = GlStateManager.glGenFramebuffers();
        this.frameBufferId = f_83920_;
        this.f_83923_ = TextureUtil.generateTextureId();
        if (f_83919_) {
            this.f_83924_ = TextureUtil.generateTextureId();
        }
        m_83936_(9728);
    }

    public void m_83936_(int filterMode) {
        this.f_83926_ = filterMode;
    }

    public void setFilterMode(int filterMode) {
        m_83936_(filterMode);
    }

    public void m_83931_(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    public void m_83954_(boolean clearError) {
    }

    public void m_83947_(boolean setViewport) {
    }

    public void bindWrite(boolean setViewport) {
        m_83947_(setViewport);
    }

    public int m_83975_() {
        return f_83923_;
    }

    public int getColorTextureId() {
        return m_83975_();
    }

    public int m_83980_() {
        return f_83924_;
    }

    public int getDepthTextureId() {
        return m_83980_();
    }

    public void enableStencil() {
        this.stencilEnabled = true;
    }

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }
}
