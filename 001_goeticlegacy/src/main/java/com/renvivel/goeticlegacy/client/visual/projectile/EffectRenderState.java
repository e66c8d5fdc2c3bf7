/*
 * Captures a broad snapshot of OpenGL and RenderSystem state when constructed, and writes all of
 * it back in close. The snapshot covers enable flags, blend, depth, both-face stencil, framebuffer
 * bindings and draw buffers, viewport, scissor, polygon settings, line width, the raw binding and
 * shader texture of units 0 to 11, the current program, the shader, the shader colour and both
 * matrices. Field initializers read most values and the constructor then fills the array
 * snapshots; restoreState replays everything in a fixed order. Every read and write is a GL or
 * RenderSystem call, so an instance must be created and closed on the thread that owns the GL
 * context, such as in try-with-resources around drawing code.
 */
package com.renvivel.goeticlegacy.client.visual.projectile;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

public final class EffectRenderState implements AutoCloseable {
    /**
     * Number of texture units (GL_TEXTURE0 through GL_TEXTURE0 + 11) whose raw binding and
     * RenderSystem shader texture are saved and restored; units above this keep whatever the
     * drawing code leaves in them.
     */
    private static final int TEXTURE_SLOTS = 12;
    private static final BlendMode OPAQUE_BLEND = new BlendMode();
    private static final BlendMode GUI_BLEND =
            new BlendMode(770, 771, 32774);
    /**
     * True only for instances made by world(); restoreState then also calls applyModelViewMatrix
     * after putting the saved matrices back.
     */
    private final boolean restoreWorldView;
    /**
     * A JOML copy, not the live matrix: restoreState writes it back into the live matrix with set,
     * so later changes to the live matrix do not reach the snapshot.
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
    private final int[] textures = new int[TEXTURE_SLOTS];
    private final int[] logicalTextures = new int[TEXTURE_SLOTS];
    /**
     * Cloned so later setShaderColor calls cannot alter the saved values.
     */
    private final float[] shaderColor = RenderSystem.getShaderColor().clone();
    private final boolean[] colorMask = readColorMask();
    /**
     * Sized in the constructor: one entry when binding 0 (the default framebuffer) is bound for
     * drawing, otherwise GL_MAX_DRAW_BUFFERS entries.
     */
    private final int[] drawBuffers;

    /**
     * Saves state without re-applying the model-view matrix on close; world() is the variant that
     * does.
     */
    public EffectRenderState() {
        this(false);
    }

    public static EffectRenderState world() {
        return new EffectRenderState(true);
    }

    private EffectRenderState(boolean restoreWorldView) {
        this.restoreWorldView = restoreWorldView;
        // Field initializers run before this body, so draw already holds the captured
        // draw-framebuffer binding here; with draw = 0 only GL_DRAW_BUFFER0 is read, and
        // restoreState uses glDrawBuffer(drawBuffer) for that case instead.
        drawBuffers = new int[draw == 0 ? 1 : GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS)];
        for (int i = 0; i < drawBuffers.length; i++) {
            drawBuffers[i] = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
        }
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
        GL11.glGetIntegerv(GL11.GL_POLYGON_MODE, polygonMode);
        // Reading a unit's binding requires making it the active unit, so the capture itself
        // changes GL state.
        for (int i = 0; i < textures.length; i++) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
            textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
            logicalTextures[i] = RenderSystem.getShaderTexture(i);
        }
        // Puts back the unit that was active before the loop; without this the caller would be
        // left with GL_TEXTURE0 + 11 active until close.
        RenderSystem.activeTexture(activeTexture);
    }

    @Override
    public void close() {
        // finally makes restoreState run even if the call on the saved shader throws; a null
        // shader skips that call but everything is still restored.
        try {
            if (shader != null) shader.m_173362_();
        } finally {
            restoreState();
        }
    }

    private void restoreState() {
        OPAQUE_BLEND.m_85526_();
        GUI_BLEND.m_85526_();
        // The saved values are written into the live matrix objects in place rather than replacing
        // those objects.
        RenderSystem.getModelViewMatrix().set(view);
        RenderSystem.getProjectionMatrix().set(projection);
        if (restoreWorldView) RenderSystem.applyModelViewMatrix();
        // The supplier hands back the shader instance captured at construction.
        RenderSystem.setShader(() -> shader);
        RenderSystem.setShaderColor(shaderColor[0], shaderColor[1],
                shaderColor[2], shaderColor[3]);
        RenderSystem.depthMask(depthMask);
        RenderSystem.depthFunc(depthFunc);
        if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
        if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
        if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        RenderSystem.blendFuncSeparate(src, dst, srcAlpha, dstAlpha);
        GL20.glBlendEquationSeparate(equation, alphaEquation);
        RenderSystem.colorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
        // enableScissor receives the saved box, so the rectangle comes back with the flag; when
        // scissor was off the box is not reapplied.
        if (scissor) RenderSystem.enableScissor(scissorBox[0], scissorBox[1],
                scissorBox[2], scissorBox[3]);
        else RenderSystem.disableScissor();
        if (logicOp) RenderSystem.enableColorLogicOp(); else RenderSystem.disableColorLogicOp();
        GL11.glLogicOp(logicOpMode);
        if (polygonOffset) RenderSystem.enablePolygonOffset(); else RenderSystem.disablePolygonOffset();
        RenderSystem.polygonOffset(polygonOffsetFactor, polygonOffsetUnits);
        // The first of the two GL_POLYGON_MODE values read is applied to front and back faces
        // alike.
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, polygonMode[0]);
        RenderSystem.lineWidth(lineWidth);
        restoreCapability(GL11.GL_STENCIL_TEST, stencil);
        // Front and back stencil function, write mask and operations are set separately, matching
        // the separate front and back values captured.
        GL20.glStencilFuncSeparate(GL11.GL_FRONT, stencilFunc, stencilRef, stencilValueMask);
        GL20.glStencilMaskSeparate(GL11.GL_FRONT, stencilWriteMask);
        GL20.glStencilOpSeparate(GL11.GL_FRONT, stencilFail, stencilDepthFail, stencilDepthPass);
        GL20.glStencilFuncSeparate(GL11.GL_BACK, backStencilFunc, backStencilRef, backStencilValueMask);
        GL20.glStencilMaskSeparate(GL11.GL_BACK, backStencilWriteMask);
        GL20.glStencilOpSeparate(GL11.GL_BACK, backStencilFail, backStencilDepthFail,
                backStencilDepthPass);
        restoreCapability(GL30.GL_FRAMEBUFFER_SRGB, framebufferSrgb);
        // Framebuffers are rebound before glReadBuffer and glDrawBuffer(s), because those calls
        // act on whichever framebuffer is bound at the time.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        GL11.glReadBuffer(readBuffer);
        if (draw == 0) GL11.glDrawBuffer(drawBuffer);
        else GL20.glDrawBuffers(drawBuffers);
        RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        // For each unit the RenderSystem shader texture is set and the raw binding is restored on
        // that unit, so both records match the snapshot; the loop ends with unit 11 active.
        for (int i = 0; i < textures.length; i++) {
            RenderSystem.setShaderTexture(i, logicalTextures[i]);
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
            RenderSystem.bindTexture(textures[i]);
        }
        // The active unit is restored only after all twelve units are rebound.
        RenderSystem.activeTexture(activeTexture);
        // The raw program is bound last, so the program in use when close returns is the captured
        // one, whatever the earlier calls bound.
        GlStateManager._glUseProgram(program);
    }

    /**
     * LWJGL's glGetBooleanv needs a direct buffer; the four bytes are the red, green, blue and
     * alpha write flags, and any non-zero byte counts as true.
     */
    private static boolean[] readColorMask() {
        var values = ByteBuffer.allocateDirect(4)
                .order(ByteOrder.nativeOrder());
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, values);
        return new boolean[] {values.get(0) != 0, values.get(1) != 0,
                values.get(2) != 0, values.get(3) != 0};
    }

    /**
     * Switches stencil test and framebuffer sRGB with raw glEnable/glDisable rather than through
     * RenderSystem.
     */
    private static void restoreCapability(int capability, boolean enabled) {
        if (enabled) GL11.glEnable(capability);
        else GL11.glDisable(capability);
    }
}
