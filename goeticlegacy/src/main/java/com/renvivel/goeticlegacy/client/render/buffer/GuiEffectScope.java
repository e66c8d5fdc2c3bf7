/*
 * Snapshots OpenGL and RenderSystem state when a scope is created, and puts that state back when
 * the scope is closed. This lets GUI effect code change blending, shaders, textures and
 * framebuffers freely inside a try-with-resources block. A composite scope saves only the shader,
 * program, shader colour, blend, depth, cull, vertex bindings and up to three texture units. An
 * offscreen scope also saves framebuffer bindings, draw and read buffers, colour masks, viewport,
 * scissor, stencil, sRGB, logic-op, polygon and clear state, and the three RenderSystem matrices.
 * The per-draw-buffer paths depend on driver capabilities cached in static fields by
 * ensureCapabilities.
 */
package com.renvivel.goeticlegacy.client.render.buffer;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GLCapabilities;

public final class GuiEffectScope implements AutoCloseable {
    private static final BlendMode OPAQUE_BLEND = new BlendMode();
    private static final BlendMode GUI_BLEND = new BlendMode(770, 771, 32774);
    /**
     * LWJGL's ByteBuffer overloads of the boolean queries need a direct buffer, and each of the
     * four colour channels comes back as one byte.
     */
    private static final ByteBuffer COLOR_MASK_SCRATCH = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
    private static final int[] INT4_SCRATCH = new int[4];
    private static final float[] FLOAT4_SCRATCH = new float[4];
    /**
     * These values are cached per GLCapabilities instance and refreshed by ensureCapabilities
     * whenever GL.getCapabilities returns a different object.
     */
    private static GLCapabilities cachedCaps;
    private static int cachedMaxDrawBuffers = 1;
    private static boolean cachedOpenGL30;
    private static boolean cachedOpenGL40;
    private static boolean cachedArbDrawBuffersBlend;

    private final boolean offscreen;
    private final int textureUnits;
    /**
     * Field initializers run before the constructor body, so this value and the other initialized
     * fields are read when the scope is built, ahead of the assertion and the texture-unit check.
     */
    private final ShaderInstance shader = RenderSystem.getShader();
    private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    private final float colorR;
    private final float colorG;
    private final float colorB;
    private final float colorA;

    // Blend enable state, both the global bit and the per draw-buffer slots.
    private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    /**
     * Count of draw-buffer slots tracked, or 0 when the driver lacks GL3 or has only one draw
     * buffer; bit i of the mask records whether blending was enabled on slot i.
     */
    private final int indexedBlendCount;
    private final int indexedBlendMask;
    /**
     * Six ints per slot (src RGB, dst RGB, src alpha, dst alpha, RGB equation, alpha equation), or
     * null when no slot above 0 differed from the global blend settings.
     */
    private final int[] indexedBlendParams;
    private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    private final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    private final int srcRgb = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
    private final int dstRgb = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
    private final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
    private final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
    private final int eqRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
    private final int eqAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
    private final int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    private final int vao = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
    private final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
    private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    private final int tex0;
    private final int tex1;
    private final int tex2;
    private final int log0;
    private final int log1;
    private final int log2;

    private final int readFbo;
    private final int drawFbo;
    private final int readBuffer;
    private final int drawBuffer;
    private final int[] drawBuffers;
    private final int[] attachmentColorMasks;
    private final int vpX;
    private final int vpY;
    private final int vpW;
    private final int vpH;
    private final boolean scissor;
    private final int scX;
    private final int scY;
    private final int scW;
    private final int scH;
    private final boolean stencil;
    private final boolean framebufferSrgb;
    private final boolean logicOp;
    private final boolean polygonOffset;
    private final int polygonMode;
    private final boolean maskR;
    private final boolean maskG;
    private final boolean maskB;
    private final boolean maskA;
    private final float clearR;
    private final float clearG;
    private final float clearB;
    private final float clearA;
    private final double clearDepth;
    private final Matrix4f view;
    private final Matrix4f projection;
    private final Matrix4f textureMatrix;

    /**
     * Use this when drawing stays on the current target, since restoreDestination then does
     * nothing.
     */
    public static GuiEffectScope composite(int textureUnits) {
        return new GuiEffectScope(false, textureUnits);
    }

    public static GuiEffectScope offscreen(int textureUnits) {
        return new GuiEffectScope(true, textureUnits);
    }

    /**
     * On GL3+ only slot 0's mask is opened and other attachments keep their masks; on older GL the
     * global mask opens every attachment.
     */
    public static void unmaskAttachmentZero() {
        RenderSystem.assertOnRenderThread();
        ensureCapabilities();
        if (cachedOpenGL30) {
            GL30.glColorMaski(0, true, true, true, true);
        } else {
            GL11.glColorMask(true, true, true, true);
        }
    }

    /**
     * Toggles blending on draw-buffer attachment zero.  On modern
     * GL3+ drivers this is core; on GL2 only the global
     * {@code GL_BLEND} bit (i.e. slot 0 with the legacy spec) can
     * be toggled, matching attachment-zero-only MRT targets.
     */
    public static void setBlendAttachmentZero(boolean enabled) {
        RenderSystem.assertOnRenderThread();
        ensureCapabilities();
        if (cachedOpenGL30) {
            if (enabled) {
                GL30.glEnablei(GL11.GL_BLEND, 0);
            } else {
                GL30.glDisablei(GL11.GL_BLEND, 0);
            }
        } else {
            if (enabled) {
                GL11.glEnable(GL11.GL_BLEND);
            } else {
                GL11.glDisable(GL11.GL_BLEND);
            }
        }
    }

    /**
     * When buffer is null or m_85732_ returns false, nothing is done. Otherwise the result of
     * m_231168_ is taken and, if it is non-null, m_231200_ is called on it.
     */
    public static void abortBuilding(BufferBuilder buffer) {
        if (buffer == null || !buffer.m_85732_()) {
            return;
        }
        BufferBuilder.RenderedBuffer abandoned = buffer.m_231168_();
        if (abandoned != null) {
            abandoned.m_231200_();
        }
    }

    private GuiEffectScope(boolean offscreen, int textureUnits) {
        RenderSystem.assertOnRenderThread();

        // Only units 0, 1 and 2 have saved fields, so any count above 3 is rejected before capture
        // goes further.
        if (textureUnits < 0 || textureUnits > 3) {
            throw new IllegalArgumentException("GuiEffectScope supports 0..3 texture units, got " + textureUnits);
        }

        this.offscreen = offscreen;
        this.textureUnits = textureUnits;
        ensureCapabilities();
        int maxDrawBuffers = cachedMaxDrawBuffers;
        if (cachedOpenGL30 && maxDrawBuffers > 1) {
            // Capped at 31 so that 1 << i stays inside a positive int. For example, a driver
            // reporting 8 draw buffers gives tracked = 8 and mask bits 0 to 7.
            int tracked = Math.min(31, maxDrawBuffers);
            int mask = 0;
            // Slot 0 reuses the global blend bit captured in the field initializer, so the loop
            // starts at slot 1.
            if (blend) {
                mask |= 1;
            }
            for (int i = 1; i < tracked; i++) {
                if (GL30.glIsEnabledi(GL11.GL_BLEND, i)) {
                    mask |= 1 << i;
                }
            }
            this.indexedBlendCount = tracked;
            this.indexedBlendMask = mask;

            // The array is created lazily. As long as every slot matches the global factors and
            // equations, params stays null and close relies on the global blend calls alone.
            int[] params = null;
            if (cachedOpenGL40 || cachedArbDrawBuffersBlend) {
                for (int i = 1; i < tracked; i++) {
                    int sRgb = GL30.glGetIntegeri(GL14.GL_BLEND_SRC_RGB, i);
                    int dRgb = GL30.glGetIntegeri(GL14.GL_BLEND_DST_RGB, i);
                    int sA = GL30.glGetIntegeri(GL14.GL_BLEND_SRC_ALPHA, i);
                    int dA = GL30.glGetIntegeri(GL14.GL_BLEND_DST_ALPHA, i);
                    int eRgb = GL30.glGetIntegeri(GL20.GL_BLEND_EQUATION_RGB, i);
                    int eA = GL30.glGetIntegeri(GL20.GL_BLEND_EQUATION_ALPHA, i);
                    // When the first slot that differs is found, the earlier slots are back-filled
                    // with the global values, since they matched. For example, with tracked = 4
                    // and slot 2 differing, params gets 24 entries; slots 0 and 1 hold the
                    // globals, and slots 2 and 3 hold what was read.
                    if ((sRgb != srcRgb || dRgb != dstRgb || sA != srcAlpha || dA != dstAlpha
                            || eRgb != eqRgb || eA != eqAlpha) && params == null) {
                        params = new int[tracked * 6];
                        for (int j = 0; j < i; j++) {
                            int base = j * 6;
                            params[base] = srcRgb;
                            params[base + 1] = dstRgb;
                            params[base + 2] = srcAlpha;
                            params[base + 3] = dstAlpha;
                            params[base + 4] = eqRgb;
                            params[base + 5] = eqAlpha;
                        }
                    }
                    // After allocation, every later slot is recorded even if it matches, so the
                    // restore loop can replay the array without gaps.
                    if (params != null) {
                        int base = i * 6;
                        params[base] = sRgb;
                        params[base + 1] = dRgb;
                        params[base + 2] = sA;
                        params[base + 3] = dA;
                        params[base + 4] = eRgb;
                        params[base + 5] = eA;
                    }
                }
            }
            this.indexedBlendParams = params;
        } else {
            this.indexedBlendCount = 0;
            this.indexedBlendMask = 0;
            this.indexedBlendParams = null;
        }

        float[] shaderColor = RenderSystem.getShaderColor();
        this.colorR = shaderColor[0];
        this.colorG = shaderColor[1];
        this.colorB = shaderColor[2];
        this.colorA = shaderColor[3];
        // l0 to l2 hold RenderSystem's shader-texture ids, and t0 to t2 hold the actual
        // GL_TEXTURE_BINDING_2D on each unit. Units at or above textureUnits stay 0 and are not
        // restored.
        int t0 = 0;
        int t1 = 0;
        int t2 = 0;
        int l0 = 0;
        int l1 = 0;
        int l2 = 0;
        // Units are visited 2, 1, 0 so that unit 0 is active when capture finishes. The original
        // active unit is saved in activeTexture and restored on close.
        if (textureUnits > 2) {
            l2 = RenderSystem.getShaderTexture(2);
            RenderSystem.activeTexture(GL13.GL_TEXTURE2);
            t2 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        if (textureUnits > 1) {
            l1 = RenderSystem.getShaderTexture(1);
            RenderSystem.activeTexture(GL13.GL_TEXTURE1);
            t1 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        if (textureUnits > 0) {
            l0 = RenderSystem.getShaderTexture(0);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            t0 = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        this.tex0 = t0;
        this.tex1 = t1;
        this.tex2 = t2;
        this.log0 = l0;
        this.log1 = l1;
        this.log2 = l2;

        // A composite scope fills the destination fields with fixed placeholders, because
        // restoreDestination returns early when offscreen is false and never reads them.
        if (!offscreen) {
            this.readFbo = 0;
            this.drawFbo = 0;
            this.readBuffer = 0;
            this.drawBuffer = 0;
            this.drawBuffers = null;
            this.attachmentColorMasks = null;
            this.vpX = 0;
            this.vpY = 0;
            this.vpW = 0;
            this.vpH = 0;
            this.scissor = false;
            this.scX = 0;
            this.scY = 0;
            this.scW = 0;
            this.scH = 0;
            this.stencil = false;
            this.framebufferSrgb = false;
            this.logicOp = false;
            this.polygonOffset = false;
            this.polygonMode = GL11.GL_FILL;
            this.maskR = true;
            this.maskG = true;
            this.maskB = true;
            this.maskA = true;
            this.clearR = 0.0F;
            this.clearG = 0.0F;
            this.clearB = 0.0F;
            this.clearA = 0.0F;
            this.clearDepth = 1.0D;
            this.view = null;
            this.projection = null;
            this.textureMatrix = null;
            return;
        }

        // Read and draw framebuffers are saved separately because restoreDestination rebinds each
        // target on its own.
        this.readFbo = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        this.drawFbo = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        this.readBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
        this.drawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
        // The per-slot draw-buffer list is only captured for framebuffer
        // objects; the default framebuffer is restored via its single
        // draw buffer.
        if (drawFbo == 0) {
            this.drawBuffers = null;
        } else {
            // One entry per GL_DRAW_BUFFERi up to the driver maximum, replayed in a single
            // glDrawBuffers call.
            this.drawBuffers = new int[maxDrawBuffers];
            for (int i = 0; i < maxDrawBuffers; i++) {
                this.drawBuffers[i] = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
            }
        }
        // Capture per-attachment colour-write masks on GL
        // backends so close-time restore does not clobber prior
        // per-attachment MRT masks.  GL2 has no per-slot mask API;
        // we fall back to the global ``GL_COLOR_WRITEMASK``.
        if (cachedOpenGL30) {
            this.attachmentColorMasks = new int[maxDrawBuffers];
            for (int i = 0; i < maxDrawBuffers; i++) {
                COLOR_MASK_SCRATCH.clear();
                GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, i, COLOR_MASK_SCRATCH);
                // Channels are packed R = bit 0, G = bit 1, B = bit 2, A = bit 3. For example, red
                // and alpha writable with green and blue masked gives 0b1001, which is 9.
                int packed = (COLOR_MASK_SCRATCH.get(0) != 0 ? 0b0001 : 0)
                    | (COLOR_MASK_SCRATCH.get(1) != 0 ? 0b0010 : 0)
                    | (COLOR_MASK_SCRATCH.get(2) != 0 ? 0b0100 : 0)
                    | (COLOR_MASK_SCRATCH.get(3) != 0 ? 0b1000 : 0);
                this.attachmentColorMasks[i] = packed;
            }
            // The four mask booleans mirror attachment 0, so the global RenderSystem.colorMask
            // call on restore matches slot 0.
            int m0 = this.attachmentColorMasks[0];
            this.maskR = (m0 & 0b0001) != 0;
            this.maskG = (m0 & 0b0010) != 0;
            this.maskB = (m0 & 0b0100) != 0;
            this.maskA = (m0 & 0b1000) != 0;
        } else {
            this.attachmentColorMasks = null;
            COLOR_MASK_SCRATCH.clear();
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, COLOR_MASK_SCRATCH);
            this.maskR = COLOR_MASK_SCRATCH.get(0) != 0;
            this.maskG = COLOR_MASK_SCRATCH.get(1) != 0;
            this.maskB = COLOR_MASK_SCRATCH.get(2) != 0;
            this.maskA = COLOR_MASK_SCRATCH.get(3) != 0;
        }
        // The static scratch array is reused by each query below, so each result is copied into
        // fields before the next call overwrites it.
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, INT4_SCRATCH);
        this.vpX = INT4_SCRATCH[0];
        this.vpY = INT4_SCRATCH[1];
        this.vpW = INT4_SCRATCH[2];
        this.vpH = INT4_SCRATCH[3];
        this.scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, INT4_SCRATCH);
        this.scX = INT4_SCRATCH[0];
        this.scY = INT4_SCRATCH[1];
        this.scW = INT4_SCRATCH[2];
        this.scH = INT4_SCRATCH[3];
        this.stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        this.framebufferSrgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
        this.logicOp = GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP);
        this.polygonOffset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
        // Only the first returned value is kept, and on restore it is applied to both faces.
        GL11.glGetIntegerv(GL11.GL_POLYGON_MODE, INT4_SCRATCH);
        this.polygonMode = INT4_SCRATCH[0];
        GL11.glGetFloatv(GL11.GL_COLOR_CLEAR_VALUE, FLOAT4_SCRATCH);
        this.clearR = FLOAT4_SCRATCH[0];
        this.clearG = FLOAT4_SCRATCH[1];
        this.clearB = FLOAT4_SCRATCH[2];
        this.clearA = FLOAT4_SCRATCH[3];
        this.clearDepth = GL11.glGetDouble(GL11.GL_DEPTH_CLEAR_VALUE);
        // Copies are taken because RenderSystem returns its live matrices, and rendering inside
        // the scope would otherwise change the saved values.
        this.view = new Matrix4f(RenderSystem.getModelViewMatrix());
        this.projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        this.textureMatrix = new Matrix4f(RenderSystem.getTextureMatrix());
    }

    /**
     * Public so callers can point rendering back at the saved target part way through a scope, for
     * example after drawing into their own framebuffer. close calls it again in any case.
     */
    public void restoreDestination() {
        if (!offscreen) {
            return;
        }
        // The saved copies are written into RenderSystem's own matrix objects with set, so other
        // holders of those objects see the restored values.
        RenderSystem.getModelViewMatrix().set(view);
        RenderSystem.getProjectionMatrix().set(projection);
        RenderSystem.setTextureMatrix(textureMatrix);
        // GlStateManager's bind is used so its tracked framebuffer state stays in step with the
        // driver.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
        GL11.glReadBuffer(readBuffer);
        // The default framebuffer has no saved list, so it gets back its single draw buffer.
        if (drawFbo != 0 && drawBuffers != null) {
            GL20.glDrawBuffers(drawBuffers);
        } else {
            GL11.glDrawBuffer(drawBuffer);
        }
        // The global mask is applied first because glColorMask writes every attachment. The
        // per-attachment loop then puts back any slot whose mask differed from slot 0.
        RenderSystem.colorMask(maskR, maskG, maskB, maskA);
        if (attachmentColorMasks != null) {
            for (int i = 0; i < attachmentColorMasks.length; i++) {
                int m = attachmentColorMasks[i];
                GL30.glColorMaski(i,
                    (m & 0b0001) != 0, (m & 0b0010) != 0,
                    (m & 0b0100) != 0, (m & 0b1000) != 0);
            }
        }
        // RenderSystem.enableScissor takes the saved box, so the scissor test and the rectangle
        // come back together.
        RenderSystem.viewport(vpX, vpY, vpW, vpH);
        if (scissor) {
            RenderSystem.enableScissor(scX, scY, scW, scH);
        } else {
            RenderSystem.disableScissor();
        }
        if (stencil) {
            GL11.glEnable(GL11.GL_STENCIL_TEST);
        } else {
            GL11.glDisable(GL11.GL_STENCIL_TEST);
        }
        if (framebufferSrgb) {
            GL11.glEnable(GL30.GL_FRAMEBUFFER_SRGB);
        } else {
            GL11.glDisable(GL30.GL_FRAMEBUFFER_SRGB);
        }
        if (logicOp) {
            RenderSystem.enableColorLogicOp();
        } else {
            RenderSystem.disableColorLogicOp();
        }
        if (polygonOffset) {
            RenderSystem.enablePolygonOffset();
        } else {
            RenderSystem.disablePolygonOffset();
        }
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, polygonMode);
    }

    /**
     * Closing does not check the thread, but the scope can only have been built on the render
     * thread, because the constructor asserts it.
     */
    @Override
    public void close() {
        restoreState();
    }

    private void restoreState() {
        if (offscreen) {
            // Clear values and the destination are restored only for offscreen scopes, since only
            // those captured them.
            RenderSystem.clearColor(clearR, clearG, clearB, clearA);
            GL11.glClearDepth(clearDepth);
            restoreDestination();
        }
        // Each static BlendMode has m_85526_ called on it before the saved blend state is written,
        // so the explicit calls below are what remain in effect.
        OPAQUE_BLEND.m_85526_();
        GUI_BLEND.m_85526_();
        if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        // The same factors go through RenderSystem, which updates its tracked state, and then
        // straight to GL14, so the driver also ends at the saved values.
        RenderSystem.blendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
        GL14.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
        GL20.glBlendEquationSeparate(eqRgb, eqAlpha);
        // Runs after the global blend calls, which affect every draw buffer, so per-slot
        // differences end up on top.
        restoreIndexedBlendState();
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderColor(colorR, colorG, colorB, colorA);
        RenderSystem.depthMask(depthMask);
        RenderSystem.depthFunc(depthFunc);
        if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
        if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
        // Each bindTexture acts on the active unit, so every unit is activated before its texture
        // is bound, and activeTexture is restored only after all units.
        if (textureUnits > 0) {
            RenderSystem.setShaderTexture(0, log0);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0);
            RenderSystem.bindTexture(tex0);
        }
        if (textureUnits > 1) {
            RenderSystem.setShaderTexture(1, log1);
            RenderSystem.activeTexture(GL13.GL_TEXTURE1);
            RenderSystem.bindTexture(tex1);
        }
        if (textureUnits > 2) {
            RenderSystem.setShaderTexture(2, log2);
            RenderSystem.activeTexture(GL13.GL_TEXTURE2);
            RenderSystem.bindTexture(tex2);
        }
        RenderSystem.activeTexture(activeTexture);
        BufferUploader.m_231208_();
        // BufferUploader.m_231208_ is called first, and the saved VAO and array buffer are bound
        // after it, so the final bindings are the saved ones.
        GL30.glBindVertexArray(vao);
        GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, arrayBuffer);
        // The raw program id is bound last, after setShader has put back the ShaderInstance
        // reference.
        GlStateManager._glUseProgram(program);
    }

    private void restoreIndexedBlendState() {
        if (indexedBlendCount > 1 && cachedOpenGL30) {
            // The per-slot loop runs only when the saved slots differ from what a uniform global
            // toggle would give. For example, 8 slots with blend on and slot 3 off gives mask
            // 0b11110111, which is not 255, so all 8 slots are set one by one.
            int uniformMask = blend ? ((1 << indexedBlendCount) - 1) : 0;
            if (indexedBlendMask != uniformMask) {
                for (int i = 0; i < indexedBlendCount; i++) {
                    if ((indexedBlendMask & (1 << i)) != 0) {
                        GL30.glEnablei(GL11.GL_BLEND, i);
                    } else {
                        GL30.glDisablei(GL11.GL_BLEND, i);
                    }
                }
            }
        }
        if (indexedBlendParams == null) {
            return;
        }
        // Slot 0 is skipped because its factors and equations match the global values restored
        // just before.
        for (int i = 1; i < indexedBlendCount; i++) {
            int base = i * 6;
            int sRgb = indexedBlendParams[base];
            int dRgb = indexedBlendParams[base + 1];
            int sA = indexedBlendParams[base + 2];
            int dA = indexedBlendParams[base + 3];
            int eRgb = indexedBlendParams[base + 4];
            int eA = indexedBlendParams[base + 5];
            // GL 4.0 core entry points are preferred; otherwise the ARB extension is used. The
            // constructor only fills params when one of the two is present.
            if (cachedOpenGL40) {
                GL40.glBlendFuncSeparatei(i, sRgb, dRgb, sA, dA);
                GL40.glBlendEquationSeparatei(i, eRgb, eA);
            } else if (cachedArbDrawBuffersBlend) {
                ARBDrawBuffersBlend.glBlendFuncSeparateiARB(i, sRgb, dRgb, sA, dA);
                ARBDrawBuffersBlend.glBlendEquationSeparateiARB(i, eRgb, eA);
            }
        }
    }

    private static void ensureCapabilities() {
        GLCapabilities caps = GL.getCapabilities();
        // Compared by identity, so a new context's capabilities object triggers a fresh query.
        if (caps != cachedCaps) {
            cachedCaps = caps;
            // Clamped to at least 1 so that the draw-buffer and mask arrays always have a slot 0.
            cachedMaxDrawBuffers = Math.max(1, GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS));
            cachedOpenGL30 = caps.OpenGL30;
            cachedOpenGL40 = caps.OpenGL40;
            cachedArbDrawBuffersBlend = caps.GL_ARB_draw_buffers_blend;
        }
    }
}
