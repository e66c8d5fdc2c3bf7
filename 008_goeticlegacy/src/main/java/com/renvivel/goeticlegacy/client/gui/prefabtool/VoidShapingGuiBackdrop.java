/*
 * Draws a 176×166 backdrop for the staff GUI in three passes with one material shader, choosing
 * each pass by a "Mode" uniform. The passes are a full-panel quad, an optional layer holding the
 * held item's model, and a mesh of slot and bar rectangles. The model layer is rendered first into
 * an off-screen target at up to three times GUI resolution, then sampled as a texture. Before
 * drawing, render() needs the shader from VoidShapingGuiShaders to be loaded; until then it draws
 * nothing.
 */
package com.renvivel.goeticlegacy.client.gui.prefabtool;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.render.VoidShapingCubeRenderer;
import com.renvivel.goeticlegacy.client.render.VoidShapingStaffRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Draws the staff GUI backdrop with the shared material shader. It owns two static meshes and an
 * off-screen model target, and all of them are released by close(). The model buffers are shared
 * by every backdrop.
 */
final class VoidShapingGuiBackdrop implements AutoCloseable {
    /**
     * Panel size in GUI units; also the divisors for texture coordinates and the extents of the
     * off-screen orthographic projection.
     */
    private static final int WIDTH = 176;
    private static final int HEIGHT = 166;
    /**
     * Caps the off-screen target at 528×498 pixels, whatever the window's scale.
     */
    private static final int MAX_MODEL_SCALE = 3;
    private final VertexBuffer quad;
    private final VertexBuffer surfaces;
    /**
     * Shared by every backdrop, as close() cannot free a builder's native storage, so opening a
     * backdrop allocates no new builders.
     */
    private static final MultiBufferSource.BufferSource MODEL_BUFFERS = createModelBuffers();
    /**
     * Null until the first render with an item, and again after close(); resized on demand.
     */
    private TextureTarget modelTarget;

    VoidShapingGuiBackdrop() {
        quad = mesh(false);
        surfaces = mesh(true);
    }

    private static MultiBufferSource.BufferSource createModelBuffers() {
        Map<RenderType, BufferBuilder> fixed = new LinkedHashMap<>();
        // Each of these seven render types gets its own builder, sized by the type itself; the
        // call below also takes one more 65536-byte builder.
        for (RenderType type : new RenderType[] {RenderType.m_110481_(), RenderType.m_110484_(), RenderType.m_110490_(),
                RenderType.m_110493_(), RenderType.m_110487_(), RenderType.m_110496_(), RenderType.m_110499_()}) {
            fixed.put(type, new BufferBuilder(type.m_110507_()));
        }
        return MultiBufferSource.m_109900_(fixed, new BufferBuilder(65536));
    }

    /**
     * Builds the full-panel quad when floors is false, or 38 surface quads when true: one 23×23
     * square, 36 inventory slots and one 70×14 bar.
     */
    private static VertexBuffer mesh(boolean floors) {
        BufferBuilder builder = new BufferBuilder(4096);
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85818_);
        if (!floors) {
            rectangle(builder, 0, 0, 176, 166, 0);
        } else {
            rectangle(builder, 76, 29, 23, 23, 255);
            // Rows 0–2 sit at y 85, 103 and 121, while row 3 jumps to 143; columns step 18 from x
            // 8, so the last slot spans 152–167.
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 9; col++) {
                    rectangle(builder, 8 + col * 18, row == 3 ? 143 : 85 + row * 18, 15, 15, 0);
                }
            }
            // 128 sits halfway between the 0 and 255 kinds used for the other rectangles.
            rectangle(builder, 53, 63, 70, 14, 128);
        }
        VertexBuffer buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
        buffer.m_85921_();
        buffer.m_231221_(builder.m_231175_());
        VertexBuffer.m_85931_();
        return buffer;
    }

    /**
     * Corners go anticlockwise from top-left, and each carries 0 or 255 per axis so the shader can
     * tell where it is within its own rectangle.
     */
    private static void rectangle(BufferBuilder b, int x, int y, int w, int h, int kind) {
        vertex(b, x, y, 0, 0, kind);
        vertex(b, x, y + h, 0, 255, kind);
        vertex(b, x + w, y + h, 255, 255, kind);
        vertex(b, x + w, y, 255, 0, kind);
    }

    private static void vertex(BufferBuilder b, int x, int y, int u, int v, int kind) {
        // The colour's first two channels hold the corner's position within the rectangle and the
        // third holds kind, while the texture coordinate is the position across the whole panel,
        // e.g. x 76 gives 76/176 ≈ 0.43.
        b.m_5483_(x, y, 0.0).m_6122_(u, v, kind, 255).m_7421_(x / (float) WIDTH, y / (float) HEIGHT).m_5752_();
    }

    void render(GuiGraphics graphics, int left, int top, ItemStack stack, float ticks, boolean hover) {
        ShaderInstance shader = VoidShapingGuiShaders.material();
        if (shader == null) {
            return;
        }
        graphics.m_280262_();
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.disableScissor();
            // Runs before the pose is built because it swaps the global matrices; its finally
            // block puts them back first.
            renderModel(stack, ticks);
            Matrix4f pose = new Matrix4f(RenderSystem.getModelViewMatrix())
                    .mul(graphics.m_280168_().m_85850_().m_252922_()).translate(left, top, 0F);
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            // Ticks become seconds at 20 per second, so 40 ticks gives 2.0.
            shader.m_173356_("Time").m_5985_(ticks / 20F);
            shader.m_173356_("Hover").m_5985_(hover ? 1F : 0F);
            draw(quad, pose, shader, 0);
            // This is the same check renderModel returns on, so the target is only sampled after
            // it has been filled; with no item the model pass is skipped and modelTarget may still
            // be null.
            if (!stack.m_41619_()) {
                RenderSystem.setShaderTexture(0, modelTarget.m_83975_());
                draw(quad, pose, shader, 2);
            }
            // Drawn last so the slot and bar surfaces blend over the panel and the model.
            draw(surfaces, pose, shader, 1);
        }
    }

    private static void draw(VertexBuffer buffer, Matrix4f pose, ShaderInstance shader, int mode) {
        shader.m_173356_("Mode").m_5985_(mode);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        buffer.m_85921_();
        buffer.m_253207_(pose, RenderSystem.getProjectionMatrix(), shader);
        VertexBuffer.m_85931_();
    }

    // Renders the held item into an off-screen target, restoring the previous matrices, framebuffer and viewport.
    private void renderModel(ItemStack stack, float ticks) {
        if (stack.m_41619_()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Rounds the window scale up and clamps it to 1–3: 2.5 gives 3, 4 gives 3, 0.5 gives 1.
        int scale = Math.max(1, Math.min(MAX_MODEL_SCALE, (int) Math.ceil(mc.m_91268_().m_85449_())));
        Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4f view = new Matrix4f(RenderSystem.getModelViewMatrix());
        int framebuffer = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);

        try {
            // The target is rebuilt only when the scale has changed its pixel size.
            if (modelTarget == null || modelTarget.f_83915_ != WIDTH * scale || modelTarget.f_83916_ != HEIGHT * scale) {
                if (modelTarget != null) {
                    modelTarget.m_83930_();
                }
                // If the constructor below throws, the field is left null rather than pointing at
                // the destroyed target.
                modelTarget = null;
                modelTarget = new TextureTarget(WIDTH * scale, HEIGHT * scale, true, Minecraft.f_91002_);
                modelTarget.m_83931_(0F, 0F, 0F, 0F);
            }

            modelTarget.m_83954_(Minecraft.f_91002_);
            modelTarget.m_83947_(true);
            // The projection spans the panel in GUI units, so the model lands in the same place at
            // every scale; the −1000 shift below puts z = 0 inside the 0.1–2000 depth range.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0F, WIDTH, HEIGHT, 0F, 0.1F, 2_000F),
                    VertexSorting.f_276633_);
            RenderSystem.getModelViewMatrix().identity().translate(0F, 0F, -1_000F);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);

            PoseStack pose = new PoseStack();
            // Centres the model at (163, 84), 205 units per block; the negative Y scale undoes the
            // downward Y of the projection.
            pose.m_252880_(163F, 84F, 0F);
            pose.m_85841_(205F, -205F, 205F);
            pose.m_252781_(Axis.f_252529_.m_252977_(21F));
            pose.m_252781_(Axis.f_252436_.m_252977_(25F));
            // Applied first to vertices, this moves the point (0.5, 0.375, 0.5) of the model to
            // the pivot of both rotations.
            pose.m_85837_(-0.5, -0.375, -0.5);

            ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            // Only an item whose registry path is "void_shaping_cube" uses the cube renderer; any
            // other item, or one with no registry key, goes to the staff renderer.
            if (id != null && id.m_135815_().equals("void_shaping_cube")) {
                VoidShapingCubeRenderer.renderGuiBackdrop(stack, pose, MODEL_BUFFERS, ticks,
                        OverlayTexture.f_118083_);
            } else {
                VoidShapingStaffRenderer.renderGuiBackdrop(stack, pose, MODEL_BUFFERS, ticks,
                        OverlayTexture.f_118083_);
            }
            // Called while the off-screen target is still bound, before the finally block rebinds
            // the earlier framebuffer.
            MODEL_BUFFERS.m_109911_();
        } finally {
            // Restores the matrices, framebuffer binding and viewport captured on entry, even when
            // drawing throws.
            RenderSystem.setProjectionMatrix(projection, VertexSorting.f_276633_);
            RenderSystem.getModelViewMatrix().set(view);
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }

    @Override
    public void close() {
        try (EffectRenderState ignored = new EffectRenderState()) {
            quad.close();
            surfaces.close();
            if (modelTarget != null) {
                modelTarget.m_83930_();
                // Nulling lets a later render rebuild the target instead of using the destroyed
                // one; the static MODEL_BUFFERS stays allocated.
                modelTarget = null;
            }
        }
    }
}
