/*
 * Runs a rendering callback while the main render target's depth texture is detached from its
 * framebuffer, then reattaches it. process wraps the callback in a DepthScope. The constructor
 * detaches only when the attachments match a narrow, checked layout, and close puts the same
 * texture and level back. Every GL query works on the draw framebuffer binding, so each step binds
 * the target first and restores the previous draw binding afterwards. When a check fails, the
 * callback still runs with nothing changed and a single warning is logged.
 */
package com.renvivel.goeticlegacy.client.compat;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import org.lwjgl.opengl.ARBDirectStateAccess;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL45;
import org.lwjgl.opengl.GLCapabilities;

public final class GrayscaleDepthCompatibility {
    private static boolean unsupportedReported;

    private GrayscaleDepthCompatibility() {
    }

    public static void process(RenderTarget main, Runnable original) {
        // The GL calls must run on the render thread; try-with-resources makes close run even when
        // original throws.
        RenderSystem.assertOnRenderThread();
        try (DepthScope ignored = new DepthScope(main)) {
            original.run();
        }
    }

    // Temporarily detaches the depth (and shared stencil) texture from the main framebuffer.
    private static final class DepthScope implements AutoCloseable {
        private final RenderTarget main;
        /**
         * Framebuffer id captured at construction; close refuses to reattach if main now reports a
         * different id.
         */
        private final int framebuffer;
        private int depth;
        private int stencil;
        private int depthLevel;
        private int stencilLevel;
        /**
         * True only while textures are detached; close does nothing otherwise, so a scope that
         * bailed out has no effect.
         */
        private boolean detached;

        private DepthScope(RenderTarget main) {
            this.main = main;
            framebuffer = main == null ? 0 : main.f_83920_;
            // With no target, a false f_83919_ or no framebuffer id, nothing is detached and
            // original runs as is.
            if (main == null || !main.f_83919_ || framebuffer <= 0) {
                return;
            }
            // The previous draw binding is saved so the finally block can restore it on every
            // path, including the early returns.
            int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            try {
                bind(framebuffer);
                int type = attachment(GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
                // No depth attachment means there is nothing to detach, and this case is not
                // reported.
                if (type == GL11.GL_NONE) {
                    return;
                }
                int stencilType = attachment(GL30.GL_STENCIL_ATTACHMENT,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
                // Only texture attachments are handled; a depth of any other type, or a stencil
                // that is neither absent nor a texture, is reported and skipped.
                if (type != GL11.GL_TEXTURE ||
                        (stencilType != GL11.GL_NONE && stencilType != GL11.GL_TEXTURE)) {
                    unsupported();
                    return;
                }
                depth = attachment(GL30.GL_DEPTH_ATTACHMENT,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                depthLevel = attachment(GL30.GL_DEPTH_ATTACHMENT,
                        GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL);
                if (stencilType != GL11.GL_NONE) {
                    stencil = attachment(GL30.GL_STENCIL_ATTACHMENT,
                            GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME);
                    stencilLevel = attachment(GL30.GL_STENCIL_ATTACHMENT,
                            GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_LEVEL);
                }
                // Detaching is allowed only for main's own depth texture at level 0, with a 2D
                // target and no cube face, and with any stencil being that same texture at level
                // 0, in a framebuffer that is complete beforehand.
                if (depth != main.m_83980_() || depthLevel != 0 ||
                        !isTexture2D(depth) ||
                        (stencil != 0 && (stencil != depth || stencilLevel != 0)) ||
                        attachment(GL30.GL_DEPTH_ATTACHMENT,
                                GL30.GL_FRAMEBUFFER_ATTACHMENT_TEXTURE_CUBE_MAP_FACE) != 0 ||
                        GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) !=
                                GL30.GL_FRAMEBUFFER_COMPLETE) {
                    unsupported();
                    return;
                }
                // Set before detaching so that if a texture call throws, the catch block
                // reattaches whatever was removed.
                detached = true;
                texture(GL30.GL_DEPTH_ATTACHMENT, 0, 0);
                if (stencil != 0) {
                    texture(GL30.GL_STENCIL_ATTACHMENT, 0, 0);
                }
                // If the framebuffer is incomplete without depth, the texture is put back at once
                // and original runs with it attached.
                if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) !=
                        GL30.GL_FRAMEBUFFER_COMPLETE) {
                    restore();
                    unsupported();
                }
            } catch (RuntimeException | Error failure) {
                if (detached) {
                    restore();
                }
                throw failure;
            } finally {
                bind(draw);
            }
        }

        @Override
        public void close() {
            if (!detached) {
                return;
            }
            // The draw binding may have changed while original ran, so it is read again here
            // rather than reused.
            int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            try {
                // If main was recreated, or the framebuffer or texture object no longer exists,
                // reattaching would touch the wrong objects, so it is skipped and reported.
                if (main.f_83920_ != framebuffer || main.m_83980_() != depth ||
                        !GL30.glIsFramebuffer(framebuffer) || !GL11.glIsTexture(depth)) {
                    unsupported();
                    return;
                }
                bind(framebuffer);
                restore();
            } finally {
                bind(draw);
            }
        }

        private void restore() {
            texture(GL30.GL_DEPTH_ATTACHMENT, depth, depthLevel);
            if (stencil != 0) {
                texture(GL30.GL_STENCIL_ATTACHMENT, stencil, stencilLevel);
            }
            detached = false;
        }
    }

    private static int attachment(int attachment, int parameter) {
        return GL30.glGetFramebufferAttachmentParameteri(GL30.GL_DRAW_FRAMEBUFFER, attachment, parameter);
    }

    private static void texture(int attachment, int texture, int level) {
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, attachment, GL11.GL_TEXTURE_2D, texture, level);
    }

    private static void bind(int framebuffer) {
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, framebuffer);
    }

    private static boolean isTexture2D(int texture) {
        GLCapabilities caps = GL.getCapabilities();
        // Reading a texture's target needs OpenGL 4.5 or ARB direct state access; without either,
        // false makes the constructor report and skip.
        if (caps.OpenGL45) {
            return GL45.glGetTextureParameteri(texture, GL45.GL_TEXTURE_TARGET) == GL11.GL_TEXTURE_2D;
        }
        if (caps.GL_ARB_direct_state_access) {
            return ARBDirectStateAccess.glGetTextureParameteri(
                    texture, GL45.GL_TEXTURE_TARGET) == GL11.GL_TEXTURE_2D;
        }
        return false;
    }

    private static void unsupported() {
        // The flag is static and never reset, so only the first failure in a run is logged.
        if (unsupportedReported) {
            return;
        }
        unsupportedReported = true;
        LogUtils.getLogger().warn(
                "Unknown Continent grayscale depth protection unavailable for this framebuffer; retaining upstream behavior");
    }
}
