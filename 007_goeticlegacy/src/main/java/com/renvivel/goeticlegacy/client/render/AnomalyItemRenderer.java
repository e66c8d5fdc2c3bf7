/*
 * Draws the anomaly item as a unit cube through one of two custom shaders, mirror or nebula, or as
 * a plainly textured cube when the chosen shader is null. Each shaded vertex carries its place
 * inside the cube's own projected screen rectangle, computed by ProjectedWindow, as two values
 * from 0 to 255. The mirror path requests and binds a scene capture. The nebula path feeds time,
 * detail and a field texture to its shader. Hand renders under an active shader pack are queued in
 * a static list, and renderPendingHands must drain that list later, restoring the global matrices
 * it overrides.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class AnomalyItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Used only by renderFallback, picked by the mirror flag when the matching shader is null.
     */
    private static final ResourceLocation MIRROR_FALLBACK = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/block/misc/anomalies/mind_mirror.png");
    private static final ResourceLocation NEBULA_FALLBACK = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/misc/painterly_twilight_clouds.png");
    /**
     * Bound in prepareShader on the nebula path and passed to the shader as the NebulaField
     * sampler.
     */
    private static final ResourceLocation NEBULA_FIELD = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy", "textures/misc/nebula_field.png");
    /**
     * Static, so queued hands from mirror and nebula renderers share one list; only
     * renderPendingHands clears it, so it grows on every frame where that method is not called.
     */
    private static final List<PendingHand> PENDING_HANDS = new ArrayList<>();

    /**
     * Selects the shader, render type and fallback texture, and whether a scene capture is
     * requested.
     */
    private final boolean mirror;

    public AnomalyItemRenderer(boolean mirror) {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        this.mirror = mirror;
    }

    /* With a shader pack active, first-person hand renders are queued with their
     * camera-space pose and projection and drawn later by renderPendingHands(). */
    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        ShaderInstance shader = mirror ? ModShaders.getMirrorAnomalyItemShader() : ModShaders.getNebulaAnomalyItemShader();
        // With no shader, the plain cube is drawn and none of the capture, queueing or batching
        // below runs.
        if (shader == null) {
            renderFallback(poseStack, buffer, mirror ? MIRROR_FALLBACK : NEBULA_FALLBACK);
            return;
        }

        if (mirror) {
            // The capture key is per display context, so GUI asks under "anomaly_item_gui" and
            // each other context under its own lowercased name.
            ScreenSceneCapture.request("anomaly_item_" + context.name().toLowerCase(Locale.ROOT), 3);
        }
        if (context.m_269069_() && Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
            // Stores the hand in camera space: model-view times the pose top, and the same for
            // normals, plus a copy of the projection. renderPendingHands later sets model-view to
            // identity and swaps in this projection, so the product must already include the
            // model-view. All values are copied because the global matrices and the pose stack
            // change after this returns.
            PENDING_HANDS.add(new PendingHand(
                    mirror,
                    new Matrix4f(RenderSystem.getModelViewMatrix()).mul(new Matrix4f(poseStack.m_85850_().m_252922_())),
                    new Matrix3f(RenderSystem.getModelViewMatrix()).mul(new Matrix3f(poseStack.m_85850_().m_252943_())),
                    new Matrix4f(RenderSystem.getProjectionMatrix())));
            return;
        }

        RenderType type = mirror ? ModRenderTypes.MIRROR_ANOMALY_ITEM : ModRenderTypes.NEBULA_ANOMALY_ITEM;
        // Only a BufferSource gets the two batch calls around the draw; any other buffer only
        // receives the cube vertices.
        MultiBufferSource.BufferSource bufferSource = buffer instanceof MultiBufferSource.BufferSource source ? source : null;
        if (bufferSource != null) {
            bufferSource.m_109911_();
        }
        // The try-with-resources closes the EffectRenderState even if drawing throws.
        try (EffectRenderState ignored = new EffectRenderState()) {
            prepareShader(mirror, detailScale(context));
            renderCube(poseStack, buffer, type);
            if (bufferSource != null) {
                // Issued inside the try while the uniforms set by prepareShader are still in
                // place.
                bufferSource.m_109912_(type);
            }
        }
    }

    /**
     * Replays each queued hand with its saved projection and a fresh PoseStack that holds its
     * saved camera-space pose, using 0.90 detail, the same value detailScale gives contexts
     * passing the hand check.
     */
    public static void renderPendingHands() {
        if (PENDING_HANDS.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // If either client field is null, the queue is dropped undrawn so stale hands aren't kept
        // for a later frame.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            PENDING_HANDS.clear();
            return;
        }

        // Copies of both global matrices, restored in the finally block because the loop
        // overwrites them.
        Matrix4f legacyModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f legacyProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        MultiBufferSource.BufferSource source = minecraft.m_91269_().m_110104_();
        source.m_109911_();
        try (EffectRenderState ignored = new EffectRenderState()) {
            // With an identity model-view, ProjectedWindow.create computes projection times stored
            // pose, which equals the product the hand had when it was queued.
            RenderSystem.getModelViewMatrix().identity();
            for (var hand : PENDING_HANDS) {
                RenderSystem.getProjectionMatrix().set(hand.projection);
                PoseStack pose = new PoseStack();
                pose.m_85850_().m_252922_().set(hand.pose);
                pose.m_85850_().m_252943_().set(hand.normal);
                prepareShader(hand.mirror, 0.90F);
                RenderType type = hand.mirror ? ModRenderTypes.MIRROR_ANOMALY_ITEM : ModRenderTypes.NEBULA_ANOMALY_ITEM;
                renderCube(pose, source, type);
                source.m_109912_(type);
            }
        } finally {
            // Clearing in finally drops the queue even when a draw throws.
            PENDING_HANDS.clear();
            RenderSystem.getModelViewMatrix().set(legacyModelView);
            RenderSystem.getProjectionMatrix().set(legacyProjection);
        }
    }

    /**
     * Sets per-draw shader inputs: the mirror path binds the scene capture and reports whether it
     * is ready; the nebula path sets time, detail, the field texture and ApertureMode to 1.
     */
    private static void prepareShader(boolean mirror, float detail) {
        if (mirror) {
            ShaderInstance shader = ModShaders.getMirrorAnomalyItemShader();
            if (shader == null) return;

            // bind's result goes to the shader as 1 or 0 and only when that uniform exists.
            boolean captureReady = ScreenSceneCapture.bind(shader, "SceneColor", ModShaders.mirrorAnomalyItemScreenSize);
            if (ModShaders.mirrorAnomalyItemCaptureReady != null) {
                ModShaders.mirrorAnomalyItemCaptureReady.m_142617_(captureReady ? 1 : 0);
            }
            return;
        }

        // f_91073_'s m_46467_ value plus the partial tick, e.g. 1000 and 0.25 give 1000.25; with a
        // null f_91073_ it is 0.
        float gameTime = Minecraft.m_91087_().f_91073_ == null
                ? 0.0F
                : Minecraft.m_91087_().f_91073_.m_46467_() + Minecraft.m_91087_().getPartialTick();
        if (ModShaders.nebulaAnomalyItemGameTime != null) {
            ModShaders.nebulaAnomalyItemGameTime.m_5985_(gameTime);
        }
        if (ModShaders.nebulaAnomalyItemDetailScale != null) {
            ModShaders.nebulaAnomalyItemDetailScale.m_5985_(detail);
        }

        TextureManager textureManager = Minecraft.m_91087_().m_91097_();
        textureManager.m_174784_(NEBULA_FIELD);
        ShaderInstance shader = ModShaders.getNebulaAnomalyItemShader();
        if (shader != null) {
            shader.m_173350_("NebulaField", textureManager.m_118506_(NEBULA_FIELD).m_117963_());
            shader.m_173356_("ApertureMode").m_5985_(1.0F);
        }
    }

    /**
     * Order matters: GUI 0, GROUND 0.16, FIXED 0.24, then the hand check 0.90, third-person hands
     * 0.42, and any other context 0.56.
     */
    private static float detailScale(ItemDisplayContext context) {
        if (context == ItemDisplayContext.GUI) return 0.0F;
        if (context == ItemDisplayContext.GROUND) return 0.16F;
        if (context == ItemDisplayContext.FIXED) return 0.24F;
        if (context.m_269069_()) return 0.90F;
        return context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                ? 0.42F : 0.56F;
    }

    /**
     * The window is built from the pose before any face is emitted, since every vertex is encoded
     * against it.
     */
    private static void renderCube(PoseStack poseStack, MultiBufferSource buffer, RenderType type) {
        poseStack.m_85836_();
        VertexConsumer consumer = buffer.m_6299_(type);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        ProjectedWindow projectedWindow = ProjectedWindow.create(pose);

        // Six faces of four vertices give 24 vertices in the unit cube from 0 to 1.
        for (Direction direction : Direction.values()) {
            quad(consumer, pose, normal, projectedWindow, direction);
        }

        poseStack.m_85849_();
    }

    private static void renderFallback(PoseStack poseStack, MultiBufferSource buffer, ResourceLocation texture) {
        poseStack.m_85836_();
        VertexConsumer consumer = buffer.m_6299_(RenderType.m_110446_(texture));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();

        for (Direction direction : Direction.values()) {
            texturedQuad(consumer, pose, normal, direction);
        }

        poseStack.m_85849_();
    }

    /**
     * Emits one face of the unit cube, four corners in a fixed winding per direction, with the
     * direction's unit offsets as the normal.
     */
    private static void quad(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, ProjectedWindow window, Direction direction) {
        float[][] vertices = switch (direction) {
            case DOWN -> new float[][]{{0, 0, 1}, {1, 0, 1}, {1, 0, 0}, {0, 0, 0}};
            case UP -> new float[][]{{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}};
            case NORTH -> new float[][]{{1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 0}};
            case SOUTH -> new float[][]{{0, 0, 1}, {0, 1, 1}, {1, 1, 1}, {1, 0, 1}};
            case WEST -> new float[][]{{0, 0, 0}, {0, 1, 0}, {0, 1, 1}, {0, 0, 1}};
            case EAST -> new float[][]{{1, 0, 1}, {1, 1, 1}, {1, 1, 0}, {1, 0, 0}};
        };
        // The encoded pair fills the first two slots of the four-int attribute; the last two are
        // fixed at 255.
        for (float[] vertex : vertices) {
            int[] uv = window.encode(vertex[0], vertex[1], vertex[2]);
            consumer.m_252986_(pose, vertex[0], vertex[1], vertex[2])
                    .m_6122_(uv[0], uv[1], 255, 255)
                    .m_252939_(normal, direction.m_122429_(), direction.m_122430_(), direction.m_122431_())
                    .m_5752_();
        }
    }

    /**
     * mvp is projection times model-view times pose; minX to maxY is the 2D box around the eight
     * projected cube corners, so encode maps any corner into 0 to 1 across the cube's own screen
     * extent.
     */
    private record ProjectedWindow(Matrix4f mvp, float minX, float minY, float maxX, float maxY) {
        static ProjectedWindow create(Matrix4f pose) {
            Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix())
                    .mul(RenderSystem.getModelViewMatrix())
                    .mul(pose);
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            for (int x = 0; x <= 1; ++x) {
                for (int y = 0; y <= 1; ++y) {
                    for (int z = 0; z <= 1; ++z) {
                        Vector4f clip = mvp.transform(new Vector4f(x, y, z, 1.0F));
                        // Dividing by the absolute w, floored at 1e-5, avoids dividing by zero and
                        // keeps the signs of x and y when w is negative.
                        float invW = 1.0F / Math.max(Math.abs(clip.w), 1.0E-5F);
                        float projectedX = clip.x * invW;
                        float projectedY = clip.y * invW;
                        minX = Math.min(minX, projectedX);
                        minY = Math.min(minY, projectedY);
                        maxX = Math.max(maxX, projectedX);
                        maxY = Math.max(maxY, projectedY);
                    }
                }
            }
            return new ProjectedWindow(mvp, minX, minY, maxX, maxY);
        }

        int[] encode(float x, float y, float z) {
            Vector4f clip = mvp.transform(new Vector4f(x, y, z, 1.0F));
            float invW = 1.0F / Math.max(Math.abs(clip.w), 1.0E-5F);
            // E.g. minX -0.5, maxX 0.5 and a corner projecting to 0 give u 0.5, so round(127.5)
            // yields 128; a span under 1e-5 divides by 1e-5, and results are clamped to 0 to 255.
            float u = (clip.x * invW - minX) / Math.max(maxX - minX, 1.0E-5F);
            float v = (clip.y * invW - minY) / Math.max(maxY - minY, 1.0E-5F);
            return new int[]{
                    Math.max(0, Math.min(255, Math.round(u * 255.0F))),
                    Math.max(0, Math.min(255, Math.round(v * 255.0F)))
            };
        }
    }

    /**
     * Camera-space pose, normal matrix and projection captured when a hand render is deferred.
     */
    private record PendingHand(boolean mirror, Matrix4f pose, Matrix3f normal, Matrix4f projection) {}

    /**
     * Fallback face: same corners as quad, with white, a fixed overlay and a fixed light value.
     */
    private static void texturedQuad(VertexConsumer consumer, Matrix4f pose, Matrix3f normal, Direction direction) {
        float[][] vertices = switch (direction) {
            case DOWN -> new float[][]{{0, 0, 1}, {1, 0, 1}, {1, 0, 0}, {0, 0, 0}};
            case UP -> new float[][]{{0, 1, 0}, {1, 1, 0}, {1, 1, 1}, {0, 1, 1}};
            case NORTH -> new float[][]{{1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {0, 0, 0}};
            case SOUTH -> new float[][]{{0, 0, 1}, {0, 1, 1}, {1, 1, 1}, {1, 0, 1}};
            case WEST -> new float[][]{{0, 0, 0}, {0, 1, 0}, {0, 1, 1}, {0, 0, 1}};
            case EAST -> new float[][]{{1, 0, 1}, {1, 1, 1}, {1, 1, 0}, {1, 0, 0}};
        };
        // Each face shows the whole texture, its first corner taking (0, 1).
        float[][] uvs = {{0, 1}, {0, 0}, {1, 0}, {1, 1}};
        for (int i = 0; i < 4; ++i) {
            consumer.m_252986_(pose, vertices[i][0], vertices[i][1], vertices[i][2])
                    .m_6122_(255, 255, 255, 255)
                    .m_7421_(uvs[i][0], uvs[i][1])
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(0xF000F0)
                    .m_252939_(normal, direction.m_122429_(), direction.m_122430_(), direction.m_122431_())
                    .m_5752_();
        }
    }
}
