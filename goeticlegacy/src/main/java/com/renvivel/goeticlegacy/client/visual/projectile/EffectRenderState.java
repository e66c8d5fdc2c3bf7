/*
 * Snapshots a wide range of OpenGL and RenderSystem state when an instance is constructed and
 * writes it back in close(), so effect drawing can be wrapped in a try-with-resources block. The
 * snapshot covers matrices, shader, blend, depth, cull, colour masks, scissor, logic op, polygon
 * settings, stencil, sRGB, framebuffers, viewport and twelve texture units. Most of it is captured
 * by field initializers; the constructor body adds colour masks, draw buffers, viewport, scissor
 * box, polygon mode and textures. Capability flags and per-buffer limits are cached statically and
 * reused while the current GLCapabilities object stays the same.
 */
package com.renvivel.goeticlegacy.client.visual.projectile;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GLCapabilities;

public final class EffectRenderState implements AutoCloseable {
    /**
     * When true, restoreState also calls applyModelViewMatrix after copying the saved model-view
     * matrix back; only world() sets it.
     */
    private final boolean restoreWorldView;

    public EffectRenderState() {
        this(false);
    }

    public static EffectRenderState world() {
        return new EffectRenderState(true);
    }

    /**
     * Java runs the field initializers below before this body, so draw, activeTexture and the
     * other captured values already hold the current GL state here.
     */
    private EffectRenderState(boolean restoreWorldView) {
        this.restoreWorldView = restoreWorldView;

        // The scratch buffer is shared by every instance, so it is cleared before each query to
        // reset its position for the next four-byte read.
        COLOR_MASK_SCRATCH.clear();
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, COLOR_MASK_SCRATCH);
        colorMaskR = COLOR_MASK_SCRATCH.get(0) != 0;
        colorMaskG = COLOR_MASK_SCRATCH.get(1) != 0;
        colorMaskB = COLOR_MASK_SCRATCH.get(2) != 0;
        colorMaskA = COLOR_MASK_SCRATCH.get(3) != 0;

        // The default framebuffer (draw == 0) gets a single entry, because restoreState then uses
        // glDrawBuffer. A bound framebuffer records one entry per supported draw buffer; for
        // example, a limit of 8 reads GL_DRAW_BUFFER0 to GL_DRAW_BUFFER7.
        int bufferCount = draw == 0 ? 1 : maxDrawBuffers();
        drawBuffers = new int[bufferCount];
        for (int i = 0; i < drawBuffers.length; i++) {
            drawBuffers[i] = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
        }

        // Per-buffer masks are captured only for a bound framebuffer with more than one draw
        // buffer on GL 3.0. They are packed four booleans per buffer, so buffer 2 uses slots 8 to
        // 11. Otherwise the field is null and only the global mask is restored.
        if (draw != 0 && bufferCount > 1 && supportsIndexedColorMask()) {
            indexedColorMasks = new boolean[bufferCount * 4];
            for (int i = 0; i < bufferCount; i++) {
                COLOR_MASK_SCRATCH.clear();
                GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, i, COLOR_MASK_SCRATCH);
                int base = i * 4;
                indexedColorMasks[base] = COLOR_MASK_SCRATCH.get(0) != 0;
                indexedColorMasks[base + 1] = COLOR_MASK_SCRATCH.get(1) != 0;
                indexedColorMasks[base + 2] = COLOR_MASK_SCRATCH.get(2) != 0;
                indexedColorMasks[base + 3] = COLOR_MASK_SCRATCH.get(3) != 0;
            }
        } else {
            indexedColorMasks = null;
        }

        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
        // GL_POLYGON_MODE can return two values, so the array has room for two, but restoreState
        // applies only the first to both faces.
        GL11.glGetIntegerv(GL11.GL_POLYGON_MODE, polygonMode);

        // Switching the active unit is needed to read each unit's GL binding, and the logical
        // RenderSystem shader texture for the same slot is recorded alongside it.
        for (int i = 0; i < textures.length; i++) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
            textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            logicalTextures[i] = RenderSystem.getShaderTexture(i);
        }
        // The loop leaves unit 11 selected, so the unit captured by the activeTexture field is
        // reselected.
        RenderSystem.activeTexture(activeTexture);
    }

    @Override
    public void close() {
        // The finally block makes sure restoreState runs even if the call on the saved shader
        // throws.
        try {
            if (shader != null) {
                shader.m_173362_();
            }
        } finally {
            restoreState();
        }
    }

    private void restoreState() {
        // Both static BlendMode objects are run first. The explicit blend enable, function and
        // equation calls that follow then set the final blend state.
        OPAQUE_BLEND.m_85526_();
        GUI_BLEND.m_85526_();
        // The saved matrices are copied into RenderSystem's existing matrix objects. Only world
        // instances also push the model-view matrix through applyModelViewMatrix.
        RenderSystem.getModelViewMatrix().set(view);
        RenderSystem.getProjectionMatrix().set(projection);
        if (restoreWorldView) {
            RenderSystem.applyModelViewMatrix();
        }
        // The supplier returns the captured shader, which may be null if none was set at
        // construction.
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
        RenderSystem.depthMask(depthMask);
        RenderSystem.depthFunc(depthFunc);
        if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
        if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
        if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        RenderSystem.blendFuncSeparate(src, dst, srcAlpha, dstAlpha);
        GL20.glBlendEquationSeparate(equation, alphaEquation);
        // The global mask is restored first. When per-buffer masks were captured, they then
        // overwrite each draw buffer's mask individually.
        RenderSystem.colorMask(colorMaskR, colorMaskG, colorMaskB, colorMaskA);
        if (indexedColorMasks != null) {
            for (int i = 0; i < drawBuffers.length; i++) {
                int base = i * 4;
                GL30.glColorMaski(
                    i,
                    indexedColorMasks[base],
                    indexedColorMasks[base + 1],
                    indexedColorMasks[base + 2],
                    indexedColorMasks[base + 3]
                );
            }
        }
        if (scissor) {
            RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]);
        } else {
            RenderSystem.disableScissor();
        }
        if (logicOp) {
            RenderSystem.enableColorLogicOp();
        } else {
            RenderSystem.disableColorLogicOp();
        }
        // The logic op mode is set even when the capability is disabled, so it is correct if the
        // op is enabled later.
        GL11.glLogicOp(logicOpMode);
        if (polygonOffset) {
            RenderSystem.enablePolygonOffset();
        } else {
            RenderSystem.disablePolygonOffset();
        }
        RenderSystem.polygonOffset(polygonOffsetFactor, polygonOffsetUnits);
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, polygonMode[0]);
        RenderSystem.lineWidth(lineWidth);
        restoreCapability(GL11.GL_STENCIL_TEST, stencil);
        GL20.glStencilFuncSeparate(GL11.GL_FRONT, stencilFunc, stencilRef, stencilValueMask);
        GL20.glStencilMaskSeparate(GL11.GL_FRONT, stencilWriteMask);
        GL20.glStencilOpSeparate(GL11.GL_FRONT, stencilFail, stencilDepthFail, stencilDepthPass);
        GL20.glStencilFuncSeparate(GL11.GL_BACK, backStencilFunc, backStencilRef, backStencilValueMask);
        GL20.glStencilMaskSeparate(GL11.GL_BACK, backStencilWriteMask);
        GL20.glStencilOpSeparate(GL11.GL_BACK, backStencilFail, backStencilDepthFail, backStencilDepthPass);
        restoreCapability(GL30.GL_FRAMEBUFFER_SRGB, framebufferSrgb);
        // The framebuffers are bound before the read and draw buffers are set, because those calls
        // apply to whichever framebuffer is currently bound.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        GL11.glReadBuffer(readBuffer);
        // This mirrors the constructor: the single GL_DRAW_BUFFER value is used for the default
        // framebuffer, and the captured array for a bound one.
        if (draw == 0) GL11.glDrawBuffer(drawBuffer); else GL20.glDrawBuffers(drawBuffers);
        RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);

        // For each slot, the logical shader texture is set, then the slot's unit is selected and
        // its saved GL texture is bound.
        for (int i = 0; i < textures.length; i++) {
            RenderSystem.setShaderTexture(i, logicalTextures[i]);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
            RenderSystem.bindTexture(textures[i]);
        }
        // The loop leaves unit 11 active, so the captured unit is selected again. The raw program
        // is rebound last, after setShader, so the GL program matches the snapshot.
        RenderSystem.activeTexture(activeTexture);
        GlStateManager._glUseProgram(program);
    }

    /**
     * A direct, native-order buffer holding four bytes, one for each colour mask channel returned
     * by glGetBooleanv or glGetBooleani_v.
     */
    private static final ByteBuffer COLOR_MASK_SCRATCH =
        ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
    /**
     * Identifies the capabilities object the cached values were computed for. It starts as null,
     * so the first refresh always queries.
     */
    private static GLCapabilities cachedCaps;
    private static int cachedMaxDrawBuffers = 1;
    private static boolean cachedIndexedColorMask;

    private static int maxDrawBuffers() {
        refreshCaps();
        return cachedMaxDrawBuffers;
    }

    private static boolean supportsIndexedColorMask() {
        refreshCaps();
        return cachedIndexedColorMask;
    }

    /**
     * The values are recomputed only when GL.getCapabilities returns a different object, which is
     * the case the first time and after the current context changes.
     */
    private static void refreshCaps() {
        GLCapabilities caps = GL.getCapabilities();
        if (caps != cachedCaps) {
            cachedCaps = caps;
            // The result is clamped to at least 1, so the buffer count used by the constructor is
            // never zero.
            cachedMaxDrawBuffers = Math.max(1, GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS));
            // Indexed colour masks (glGetBooleani_v and glColorMaski) are used only when the
            // context reports OpenGL 3.0.
            cachedIndexedColorMask = caps != null && caps.OpenGL30;
        }
    }

    private static void restoreCapability(int capability, boolean enabled) {
        if (enabled) {
            GL11.glEnable(capability);
        } else {
            GL11.glDisable(capability);
        }
    }

    private static final BlendMode OPAQUE_BLEND = new BlendMode();
    private static final BlendMode GUI_BLEND = new BlendMode(770, 771, 32774);
    private static final int TEXTURE_SLOTS = 12;

    /**
     * The matrices are copied into new Matrix4f objects, so later changes to RenderSystem's
     * matrices don't alter the snapshot.
     */
    private final Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
    private final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
    private final ShaderInstance shader = RenderSystem.getShader();
    private final boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
    private final boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
    private final boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
    private final boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
    private final boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
    private final boolean stencil = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
    private final boolean logicOp = GL11.glIsEnabled(GL11.GL_COLOR_LOGIC_OP);
    private final boolean polygonOffset = GL11.glIsEnabled(GL11.GL_POLYGON_OFFSET_FILL);
    private final boolean framebufferSrgb = GL11.glIsEnabled(GL30.GL_FRAMEBUFFER_SRGB);
    private final int src = GL11.glGetInteger(GL14.GL_BLEND_SRC_RGB);
    private final int dst = GL11.glGetInteger(GL14.GL_BLEND_DST_RGB);
    private final int srcAlpha = GL11.glGetInteger(GL14.GL_BLEND_SRC_ALPHA);
    private final int dstAlpha = GL11.glGetInteger(GL14.GL_BLEND_DST_ALPHA);
    private final int equation = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
    private final int alphaEquation = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
    private final int depthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
    private final int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
    private final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    private final int readBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
    private final int drawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
    private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
    private final int logicOpMode = GL11.glGetInteger(GL11.GL_LOGIC_OP_MODE);
    private final int stencilFunc = GL11.glGetInteger(GL11.GL_STENCIL_FUNC);
    private final int stencilRef = GL11.glGetInteger(GL11.GL_STENCIL_REF);
    private final int stencilValueMask = GL11.glGetInteger(GL11.GL_STENCIL_VALUE_MASK);
    private final int stencilWriteMask = GL11.glGetInteger(GL11.GL_STENCIL_WRITEMASK);
    private final int stencilFail = GL11.glGetInteger(GL11.GL_STENCIL_FAIL);
    private final int stencilDepthFail = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_FAIL);
    private final int stencilDepthPass = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_PASS);
    private final int backStencilFunc = GL11.glGetInteger(GL20.GL_STENCIL_BACK_FUNC);
    private final int backStencilRef = GL11.glGetInteger(GL20.GL_STENCIL_BACK_REF);
    private final int backStencilValueMask = GL11.glGetInteger(GL20.GL_STENCIL_BACK_VALUE_MASK);
    private final int backStencilWriteMask = GL11.glGetInteger(GL20.GL_STENCIL_BACK_WRITEMASK);
    private final int backStencilFail = GL11.glGetInteger(GL20.GL_STENCIL_BACK_FAIL);
    private final int backStencilDepthFail = GL11.glGetInteger(GL20.GL_STENCIL_BACK_PASS_DEPTH_FAIL);
    private final int backStencilDepthPass = GL11.glGetInteger(GL20.GL_STENCIL_BACK_PASS_DEPTH_PASS);
    private final float lineWidth = GL11.glGetFloat(GL11.GL_LINE_WIDTH);
    private final float polygonOffsetFactor = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR);
    private final float polygonOffsetUnits = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS);
    private final int[] viewport = new int[4];
    private final int[] scissorBox = new int[4];
    private final int[] polygonMode = new int[2];
    /**
     * Both arrays have one entry per texture unit, from GL_TEXTURE0 to GL_TEXTURE0 + 11.
     */
    private final int[] textures = new int[TEXTURE_SLOTS];
    private final int[] logicalTextures = new int[TEXTURE_SLOTS];
    /**
     * The colour array is cloned so that later writes to RenderSystem's array don't reach the
     * saved value.
     */
    private final float[] shaderColor = RenderSystem.getShaderColor().clone();
    private final boolean colorMaskR;
    private final boolean colorMaskG;
    private final boolean colorMaskB;
    private final boolean colorMaskA;
    private final boolean[] indexedColorMasks;
    private final int[] drawBuffers;
}
