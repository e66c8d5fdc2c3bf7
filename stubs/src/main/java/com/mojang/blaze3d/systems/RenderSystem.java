// Stand-in for com.mojang.blaze3d.systems.RenderSystem (host/library type; only what the mod uses).
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.pipeline.RenderCall;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Keeps the render state the mod reads back (shader, shader colour, textures, matrices, fog,
 * vertex sorting) and queues render calls; the viewport is set on the GL context (GlStateManager);
 * other GL switches themselves (blend, depth, cull, ...) do nothing.
 */
public class RenderSystem {
    /**
     * Fixed to the thread that first loads this class, and only isOnRenderThread reads it: every
     * setter here applies at once on any thread, while in the game many of them record a render
     * call when called off the render thread.
     */
    private static final Thread RENDER_THREAD = Thread.currentThread();
    private static final Queue<RenderCall> RENDER_CALLS = new ConcurrentLinkedQueue<>();
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static final float[] SHADER_FOG_COLOR = {0.0F, 0.0F, 0.0F, 0.0F};
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final PoseStack MODEL_VIEW_STACK = new PoseStack();
    private static Supplier<ShaderInstance> shader = () -> null;
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static Matrix4f modelViewMatrix = new Matrix4f();
    private static Matrix4f textureMatrix = new Matrix4f();
    private static Matrix3f inverseViewRotationMatrix = new Matrix3f();
    private static VertexSorting vertexSorting = VertexSorting.f_276633_;
    private static float shaderFogStart;
    private static float shaderFogEnd = 1.0F;
    private static FogShape shaderFogShape = FogShape.SPHERE;
    private static float shaderGlintAlpha = 1.0F;
    private static float shaderGameTime;

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == RENDER_THREAD;
    }

    /**
     * Does nothing here; the game's RenderSystem throws an IllegalStateException when called off
     * the render thread.
     */
    public static void assertOnRenderThread() {
    }

    /** Queues the call; the host runs the queue with replayQueue once per frame. */
    public static void recordRenderCall(RenderCall call) {
        RENDER_CALLS.add(call);
    }

    public static void replayQueue() {
        RenderCall call;
        while ((call = RENDER_CALLS.poll()) != null) {
            call.execute();
        }
    }

    /**
     * The supplier is kept and called on every getShader, so a supplier whose result changes is
     * read anew each time; the game's RenderSystem calls it once when the shader is set and keeps
     * that instance.
     */
    public static void setShader(Supplier<ShaderInstance> supplier) {
        shader = supplier;
    }

    public static ShaderInstance getShader() {
        return shader.get();
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        SHADER_COLOR[0] = red;
        SHADER_COLOR[1] = green;
        SHADER_COLOR[2] = blue;
        SHADER_COLOR[3] = alpha;
    }

    public static float[] getShaderColor() {
        return SHADER_COLOR;
    }

    public static void setShaderTexture(int unit, int textureId) {
        if (unit >= 0 && unit < SHADER_TEXTURES.length) {
            SHADER_TEXTURES[unit] = textureId;
        }
    }

    /** Binds the texture the client's texture manager holds under that name (0 when there is none). */
    public static void setShaderTexture(int unit, ResourceLocation texture) {
        Minecraft minecraft = Minecraft.getInstance();
        TextureManager manager = minecraft == null ? null : minecraft.m_91097_();
        AbstractTexture loaded = manager == null ? null : manager.m_118506_(texture);
        setShaderTexture(unit, loaded == null ? 0 : loaded.m_117963_());
    }

    public static int getShaderTexture(int unit) {
        return unit >= 0 && unit < SHADER_TEXTURES.length ? SHADER_TEXTURES[unit] : 0;
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static VertexSorting getVertexSorting() {
        return vertexSorting;
    }

    public static PoseStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static void applyModelViewMatrix() {
        modelViewMatrix = new Matrix4f(MODEL_VIEW_STACK.m_85850_().m_252922_());
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static void setTextureMatrix(Matrix4f matrix) {
        textureMatrix = new Matrix4f(matrix);
    }

    public static Matrix4f getTextureMatrix() {
        return textureMatrix;
    }

    public static void setInverseViewRotationMatrix(Matrix3f matrix) {
        inverseViewRotationMatrix = new Matrix3f(matrix);
    }

    public static Matrix3f getInverseViewRotationMatrix() {
        return inverseViewRotationMatrix;
    }

    public static void setShaderFogStart(float start) {
        shaderFogStart = start;
    }

    public static float getShaderFogStart() {
        return shaderFogStart;
    }

    public static void setShaderFogEnd(float end) {
        shaderFogEnd = end;
    }

    public static float getShaderFogEnd() {
        return shaderFogEnd;
    }

    public static void setShaderFogColor(float red, float green, float blue, float alpha) {
        SHADER_FOG_COLOR[0] = red;
        SHADER_FOG_COLOR[1] = green;
        SHADER_FOG_COLOR[2] = blue;
        SHADER_FOG_COLOR[3] = alpha;
    }

    public static float[] getShaderFogColor() {
        return SHADER_FOG_COLOR;
    }

    public static void setShaderFogShape(FogShape shape) {
        shaderFogShape = shape;
    }

    public static FogShape getShaderFogShape() {
        return shaderFogShape;
    }

    public static void setShaderGlintAlpha(float alpha) {
        shaderGlintAlpha = alpha;
    }

    public static float getShaderGlintAlpha() {
        return shaderGlintAlpha;
    }

    public static void setShaderGameTime(long gameTime, float partialTick) {
        shaderGameTime = ((gameTime % 24000L) + partialTick) / 24000.0F;
    }

    public static float getShaderGameTime() {
        return shaderGameTime;
    }

    /**
     * Sets no uniforms here; the game's RenderSystem copies its stored light directions into the
     * shader's light direction uniforms.
     */
    public static void setupShaderLights(ShaderInstance shader) {
    }

    public static void activeTexture(int texture) {
    }

    public static void bindTexture(int texture) {
        GlStateManager._bindTexture(texture);
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFunc(int sourceFactor, int destFactor) {
    }

    public static void blendFunc(GlStateManager.SourceFactor sourceFactor, GlStateManager.DestFactor destFactor) {
        blendFunc(sourceFactor.value, destFactor.value);
    }

    public static void blendFuncSeparate(int sourceColor, int destColor, int sourceAlpha, int destAlpha) {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor sourceColor, GlStateManager.DestFactor destColor,
                                         GlStateManager.SourceFactor sourceAlpha, GlStateManager.DestFactor destAlpha) {
        blendFuncSeparate(sourceColor.value, destColor.value, sourceAlpha.value, destAlpha.value);
    }

    public static void blendEquation(int mode) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthFunc(int function) {
    }

    public static void depthMask(boolean flag) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }

    public static void enableColorLogicOp() {
    }

    public static void disableColorLogicOp() {
    }

    public static void enablePolygonOffset() {
    }

    public static void disablePolygonOffset() {
    }

    public static void polygonOffset(float factor, float units) {
    }

    public static void enableScissor(int x, int y, int width, int height) {
    }

    public static void disableScissor() {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void clearColor(float red, float green, float blue, float alpha) {
    }

    public static void clearDepth(double depth) {
    }

    public static void clear(int mask, boolean checkError) {
    }

    public static void viewport(int x, int y, int width, int height) {
        GlStateManager._viewport(x, y, width, height);
    }

    public static void lineWidth(float width) {
    }
}
