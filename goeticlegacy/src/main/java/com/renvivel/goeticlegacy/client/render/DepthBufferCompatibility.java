/*
 * Prepares and performs depth copies between two render targets with OpenGL calls on the render
 * thread. match checks both targets' sizes, framebuffers and depth textures, and when their depth
 * storage differs it reallocates the owned target's depth texture with the source's internal
 * format so that a depth blit between them is accepted. copyMatched then performs that blit and
 * turns any GL error into an exception. Both methods save the bindings they change and restore
 * them in a finally block.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

public final class DepthBufferCompatibility {
    private DepthBufferCompatibility() {
    }

    /**
     * Makes the owned target's depth texture use the same storage as the source's, so that depth
     * can be blitted between them. Returns false when the two cannot be matched.
     */
    public static boolean match(RenderTarget source, RenderTarget owned) {
        RenderSystem.assertOnRenderThread();
        // Rejects null targets, size fields that differ or are not positive, and targets whose
        // m_83980_ is not a GL texture.
        if (source == null || owned == null || source.f_83915_ != owned.f_83915_
                || source.f_83916_ != owned.f_83916_ || source.f_83915_ <= 0 || source.f_83916_ <= 0
                || !GL11.glIsTexture(source.m_83980_())
                || !GL11.glIsTexture(owned.m_83980_())) return false;
        if (source == owned) return true;
        // Two distinct targets that share one texture are refused rather than treated as matched.
        if (source.m_83980_() == owned.m_83980_()) return false;

        // GL_FRAMEBUFFER_BINDING reports the draw framebuffer, which is the only framebuffer
        // binding changed here. The 2D texture binding is saved because both textures get bound
        // for queries below.
        int depthTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int framebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        try {
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, source.f_83920_);
            // hasDepthTexture inspects whatever is bound as the draw framebuffer, so the bind must
            // come first. Multisampled framebuffers are refused.
            if (!hasDepthTexture(source) || GL11.glGetInteger(GL13.GL_SAMPLES) != 0)
                return false;

            RenderSystem.bindTexture(source.m_83980_());
            int internalFormat = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                    GL11.GL_TEXTURE_INTERNAL_FORMAT);
            int depthBits = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                    GL14.GL_TEXTURE_DEPTH_SIZE);
            int depthType = GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                    GL30.GL_TEXTURE_DEPTH_TYPE);
            // Maps the internal format to the pixel type that glTexImage2D needs when
            // reallocating; for example, DEPTH24_STENCIL8 needs the packed 24_8 type. Any other
            // format gives 0, and the method then returns false.
            int dataType = switch (internalFormat) {
                case GL11.GL_DEPTH_COMPONENT, GL30.GL_DEPTH_COMPONENT32F -> GL11.GL_FLOAT;
                case GL14.GL_DEPTH_COMPONENT16 -> GL11.GL_UNSIGNED_SHORT;
                case GL14.GL_DEPTH_COMPONENT24, GL14.GL_DEPTH_COMPONENT32 -> GL11.GL_UNSIGNED_INT;
                case GL30.GL_DEPTH24_STENCIL8 -> GL30.GL_UNSIGNED_INT_24_8;
                case GL30.GL_DEPTH32F_STENCIL8 -> GL30.GL_FLOAT_32_UNSIGNED_INT_24_8_REV;
                default -> 0;
            };
            // The texture must have the same size as the target's fields, because the owned
            // texture is reallocated at the owned fields' size.
            if (dataType == 0 || GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH)
                    != source.f_83915_ || GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                    GL11.GL_TEXTURE_HEIGHT) != source.f_83916_) return false;

            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, owned.f_83920_);
            if (!hasDepthTexture(owned) || GL11.glGetInteger(GL13.GL_SAMPLES) != 0) return false;

            RenderSystem.bindTexture(owned.m_83980_());
            // When the owned texture already has the same format, depth bits and depth type,
            // nothing is reallocated.
            if (storageMatches(internalFormat, depthBits, depthType)) return true;

            // Packed depth-stencil formats need DEPTH_STENCIL as the pixel format and the same
            // texture attached as stencil. For plain depth formats the stencil attachment is set
            // to 0.
            boolean packed = internalFormat == GL30.GL_DEPTH24_STENCIL8
                    || internalFormat == GL30.GL_DEPTH32F_STENCIL8;
            // Reallocate the owned depth texture with the source's format and reattach it.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, internalFormat, owned.f_83915_, owned.f_83916_, 0,
                    packed ? GL30.GL_DEPTH_STENCIL : GL11.GL_DEPTH_COMPONENT, dataType,
                    (ByteBuffer) null);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, owned.m_83980_(), 0);
            GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_STENCIL_ATTACHMENT,
                    GL11.GL_TEXTURE_2D, packed ? owned.m_83980_() : 0, 0);
            // Storage is queried again because the driver may pick another depth size or type, and
            // the framebuffer must be complete with the new attachments. The reallocated texture's
            // contents are undefined, since no data was supplied.
            return storageMatches(internalFormat, depthBits, depthType)
                    && GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
                    == GL30.GL_FRAMEBUFFER_COMPLETE;
        } finally {
            // Restores the saved draw framebuffer and 2D texture binding on every exit, including
            // each early return.
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
            RenderSystem.bindTexture(depthTexture);
        }
    }

    /**
     * Compares against the texture currently bound to GL_TEXTURE_2D, so the caller must bind the
     * texture first.
     */
    private static boolean storageMatches(int internalFormat, int depthBits,
                                          int depthType) {
        return GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT)
                == internalFormat
                && GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL14.GL_TEXTURE_DEPTH_SIZE)
                == depthBits
                && GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0,
                GL30.GL_TEXTURE_DEPTH_TYPE) == depthType;
    }

    /**
     * Expects targets already prepared by match, because GL rejects a depth blit between differing
     * depth formats.
     */
    public static void copyMatched(RenderTarget source, RenderTarget destination) {
        RenderSystem.assertOnRenderThread();
        // An error left by earlier code is reported first, so that an error read after the blit
        // can be attributed to the blit.
        int error = GL11.glGetError();
        if (error != GL11.GL_NO_ERROR) {
            throw new IllegalStateException("GL error before depth copy: " + Integer.toHexString(error));
        }
        int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        try {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, source.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, destination.f_83920_);
            GL30.glBlitFramebuffer(0, 0, source.f_83915_, source.f_83916_, 0, 0, destination.f_83915_,
                    destination.f_83916_, GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
            error = GL11.glGetError();
            if (error != GL11.GL_NO_ERROR) {
                throw new IllegalStateException("Depth copy rejected: GL " + Integer.toHexString(error));
            }
        } finally {
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
        }
    }

    /**
     * Checks the currently bound draw framebuffer rather than one taken from target. It must be
     * complete and have target's m_83980_ attached as a texture at the depth attachment.
     */
    private static boolean hasDepthTexture(RenderTarget target) {
        int status = GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER);
        return status == GL30.GL_FRAMEBUFFER_COMPLETE && GL30.glGetFramebufferAttachmentParameteri(
                GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT,
                GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE) == GL11.GL_TEXTURE
                && GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER,
                GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME)
                == target.m_83980_();
    }
}
