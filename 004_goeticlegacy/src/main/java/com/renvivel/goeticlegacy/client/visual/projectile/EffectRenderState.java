/*
 * Snapshots a wide set of OpenGL and RenderSystem values so that drawing code inside a
 * try-with-resources block can change them freely. Field initializers read most values in
 * declaration order, and the constructor then fills the array-valued state, including the 2D
 * texture bound on units 0 to 3. close() writes every captured value back unconditionally, whether
 * or not the block changed it. It ends by reselecting the texture unit that was active at capture.
 * All calls here go to the GL context, so construction and close() belong on the thread that owns
 * it.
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

/**
 * Captures the current render and GL state on construction and restores it on close.
 */
public final class EffectRenderState implements AutoCloseable {
    private static final BlendMode VANILLA_BLEND = new BlendMode();
    /**
     * These are copies, so edits to RenderSystem's live matrices inside the block do not change
     * the saved values; close() copies them back with set().
     */
    private final Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
    private final Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
    private final ShaderInstance shader = RenderSystem.getShader();
    /**
     * Enable flags and the scalar integer and float state are read by field initializers, which
     * run in declaration order before the constructor body.
     */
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
    /**
     * This field must stay declared before drawBuffers, because its value sets that array's size
     * during field initialization.
     */
    private final int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
    private final int readBuffer = GL11.glGetInteger(GL11.GL_READ_BUFFER);
    private final int drawBuffer = GL11.glGetInteger(GL11.GL_DRAW_BUFFER);
    private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
    private final int logicOpMode = GL11.glGetInteger(GL11.GL_LOGIC_OP_MODE);
    private final int stencilFunc = GL11.glGetInteger(GL11.GL_STENCIL_FUNC);
    private final int stencilRef = GL11.glGetInteger(GL11.GL_STENCIL_REF);
    private final int stencilValueMask = GL11.glGetInteger(GL11.GL_STENCIL_VALUE_MASK);
    private final int stencilWriteMask = GL11.glGetInteger(GL11.GL_STENCIL_WRITEMASK);
    private final int stencilFail = GL11.glGetInteger(GL11.GL_STENCIL_FAIL);
    private final int stencilDepthFail = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_FAIL);
    private final int stencilDepthPass = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_PASS);
    private final float lineWidth = GL11.glGetFloat(GL11.GL_LINE_WIDTH);
    private final float polygonOffsetFactor = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_FACTOR);
    private final float polygonOffsetUnits = GL11.glGetFloat(GL11.GL_POLYGON_OFFSET_UNITS);
    /**
     * These arrays start empty and are filled by the constructor; polygonMode takes two values
     * from GL, and textures holds the 2D bindings of units 0 to 3.
     */
    private final int[] viewport = new int[4];
    private final int[] scissorBox = new int[4];
    private final int[] polygonMode = new int[2];
    private final int[] textures = new int[4];
    private final boolean[] colorMask = readColorMask();
    // The default framebuffer has a single draw buffer; custom framebuffers may have several.
    private final int[] drawBuffers = new int[draw == 0 ? 1 : GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS)];

    public EffectRenderState() {
        for (int i = 0; i < drawBuffers.length; i++) {
            // Reads each draw-buffer slot; with the default framebuffer only slot 0 is read, which
            // matches the single glDrawBuffer call in close().
            drawBuffers[i] = GL11.glGetInteger(GL20.GL_DRAW_BUFFER0 + i);
        }
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        GL11.glGetIntegerv(GL11.GL_SCISSOR_BOX, scissorBox);
        GL11.glGetIntegerv(GL11.GL_POLYGON_MODE, polygonMode);
        // A unit's 2D binding can only be queried while that unit is active. The original unit is
        // reselected afterwards so that the caller's later binds do not land on unit 3.
        for (int i = 0; i < textures.length; i++) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
            textures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        }
        RenderSystem.activeTexture(activeTexture);
    }

    @Override
    public void close() {
        VANILLA_BLEND.m_85526_();
        RenderSystem.getModelViewMatrix().set(view);
        RenderSystem.getProjectionMatrix().set(projection);
        // setShader takes a supplier, so the captured instance is wrapped in a lambda.
        RenderSystem.setShader(() -> shader);
        RenderSystem.depthMask(depthMask);
        RenderSystem.depthFunc(depthFunc);
        if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
        if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
        if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        RenderSystem.blendFuncSeparate(src, dst, srcAlpha, dstAlpha);
        GL20.glBlendEquationSeparate(equation, alphaEquation);
        RenderSystem.colorMask(colorMask[0], colorMask[1], colorMask[2], colorMask[3]);
        // enableScissor also sets the box, so the captured rectangle comes back together with the
        // flag.
        if (scissor) RenderSystem.enableScissor(scissorBox[0], scissorBox[1], scissorBox[2], scissorBox[3]); else RenderSystem.disableScissor();
        if (logicOp) RenderSystem.enableColorLogicOp(); else RenderSystem.disableColorLogicOp();
        GL11.glLogicOp(logicOpMode);
        if (polygonOffset) RenderSystem.enablePolygonOffset(); else RenderSystem.disablePolygonOffset();
        RenderSystem.polygonOffset(polygonOffsetFactor, polygonOffsetUnits);
        // The captured front-face mode is applied to both faces.
        GL11.glPolygonMode(GL11.GL_FRONT_AND_BACK, polygonMode[0]);
        RenderSystem.lineWidth(lineWidth);
        restoreCapability(GL11.GL_STENCIL_TEST, stencil);
        GL11.glStencilFunc(stencilFunc, stencilRef, stencilValueMask);
        GL11.glStencilMask(stencilWriteMask);
        GL11.glStencilOp(stencilFail, stencilDepthFail, stencilDepthPass);
        restoreCapability(GL30.GL_FRAMEBUFFER_SRGB, framebufferSrgb);
        // Framebuffers are rebound before glReadBuffer and glDrawBuffer(s) because those calls act
        // on whatever framebuffer is currently bound. In the reverse order the buffers would be
        // set on the wrong target.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, draw);
        GL11.glReadBuffer(readBuffer);
        // The default framebuffer takes one glDrawBuffer value; a bound framebuffer object gets
        // its full list back from drawBuffers.
        if (draw == 0) GL11.glDrawBuffer(drawBuffer); else GL20.glDrawBuffers(drawBuffers);
        RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        for (int i = 0; i < textures.length; i++) {
            RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
            RenderSystem.bindTexture(textures[i]);
        }
        // This comes last because the rebind loop leaves unit 3 active.
        RenderSystem.activeTexture(activeTexture);
    }

    /**
     * GL writes the four RGBA write flags as bytes into a direct buffer, as LWJGL requires, and
     * any nonzero byte counts as true.
     */
    private static boolean[] readColorMask() {
        ByteBuffer values = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
        GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, values);
        return new boolean[]{values.get(0) != 0, values.get(1) != 0, values.get(2) != 0, values.get(3) != 0};
    }

    /**
     * Toggles a capability through plain glEnable or glDisable, depending on the captured flag.
     */
    private static void restoreCapability(int capability, boolean enabled) {
        if (enabled) GL11.glEnable(capability); else GL11.glDisable(capability);
    }
}
