// Stand-in for net.minecraft.client.renderer.texture.AbstractTexture (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.TextureUtil;
import java.io.IOException;
import java.util.concurrent.Executor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** A texture with a lazily assigned id and its filter flags (blur, mipmap). */
public abstract class AbstractTexture implements AutoCloseable {
    protected int f_117950_ = -1;
    protected boolean f_117951_;
    protected boolean f_117952_;
    private boolean lastBlur;
    private boolean lastMipmap;

    /**
     * Only stores the flags, while vanilla also sets the GL filter parameters.
     */
    public void m_117960_(boolean blur, boolean mipmap) {
        this.f_117951_ = blur;
        this.f_117952_ = mipmap;
    }

    public void setBlurMipmap(boolean blur, boolean mipmap) {
        this.lastBlur = f_117951_;
        this.lastMipmap = f_117952_;
        m_117960_(blur, mipmap);
    }

    public void restoreLastBlurMipmap() {
        m_117960_(lastBlur, lastMipmap);
    }

    public int m_117963_() {
        if (f_117950_ == -1) {
            f_117950_ = TextureUtil.generateTextureId();
        }
        return f_117950_;
    }

    public int getId() {
        return m_117963_();
    }

    public void m_117964_() {
        if (f_117950_ != -1) {
            TextureUtil.releaseTextureId(f_117950_);
            f_117950_ = -1;
        }
    }

    /**
     * Empty here, while vanilla leaves this abstract for each texture to load its pixels.
     */
    public void m_6704_(ResourceManager resourceManager) throws IOException {
    }

    public void m_6479_(TextureManager manager, ResourceManager resourceManager, ResourceLocation location,
                        Executor executor) {
        manager.m_118495_(location, this);
    }

    @Override
    public void close() {
    }
}
