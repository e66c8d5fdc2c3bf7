// Stand-in for com.mojang.blaze3d.pipeline.RenderTarget (host/library type; only what the mod uses).
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.TextureUtil;
import java.nio.ByteBuffer;
import net.minecraft.client.Minecraft;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * An off-screen framebuffer: its sizes, ids, clear colour, filter and stencil flag. Creating
 * buffers makes a GL framebuffer with an RGBA8 colour texture and, with depth, a float depth
 * texture (depth and stencil once stencil is enabled) at the size, then clears it; binding for
 * writes binds it (with its viewport if asked); clearing binds it with its viewport, draws nothing
 * and unbinds it (framebuffer 0), so the viewport stays at its size. The readable width, height
 * and frameBufferId are kept equal to their SRG
 * fields by this class.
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

    /**
     * No size check is made here, so a zero or oversized size goes straight to GL; the game's
     * RenderTarget throws an IllegalArgumentException unless each side is above zero and within
     * the largest supported texture size.
     */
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
            GlStateManager._bindTexture(f_83924_);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
            if (stencilEnabled) {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH32F_STENCIL8, width, height, 0,
                        GL30.GL_DEPTH_STENCIL, GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV, (ByteBuffer) null);
            } else {
                GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_DEPTH_COMPONENT, width, height, 0,
                        GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
            }
        }
        m_83936_(9728);
        GlStateManager._bindTexture(f_83923_);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, f_83923_, 0);
        if (f_83919_) {
            GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, f_83924_, 0);
            if (stencilEnabled) {
                GL30.glFramebufferTexture2D(GL30.GL_FRAMEBUFFER, GL30.GL_STENCIL_ATTACHMENT, GL11.GL_TEXTURE_2D,
                        f_83924_, 0);
            }
        }
        int status = GL30.glCheckFramebufferStatus(GL30.GL_FRAMEBUFFER);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("glCheckFramebufferStatus returned 0x" + Integer.toHexString(status));
        }
        m_83954_(clearError);
    }

    public void m_83936_(int filterMode) {
        this.f_83926_ = filterMode;
        GlStateManager._bindTexture(f_83923_);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, filterMode);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, filterMode);
        GlStateManager._bindTexture(0);
    }

    public void setFilterMode(int filterMode) {
        m_83936_(filterMode);
    }

    /**
     * The channels are only stored: clearing here issues no glClear, whereas the game's
     * RenderTarget clears the colour buffer to them, and the depth too when it has one.
     */
    public void m_83931_(float red, float green, float blue, float alpha) {
        clearChannels[0] = red;
        clearChannels[1] = green;
        clearChannels[2] = blue;
        clearChannels[3] = alpha;
    }

    public void m_83954_(boolean clearError) {
        m_83947_(true);
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, 0);
    }

    /**
     * Binds at once on whichever thread calls; the game's RenderTarget records the bind as a
     * render call when it is called off the render thread.
     */
    public void m_83947_(boolean setViewport) {
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, f_83920_);
        if (setViewport) {
            GlStateManager._viewport(0, 0, f_83915_, f_83916_);
        }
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

    /** Its depth texture gains stencil storage: the buffers are made anew at the same size. */
    public void enableStencil() {
        if (!stencilEnabled) {
            this.stencilEnabled = true;
            m_83941_(f_83915_, f_83916_, Minecraft.f_91002_);
        }
    }

    public boolean isStencilEnabled() {
        return stencilEnabled;
    }
}
