/*
 * Draws an anomaly item as a unit cube whose look comes from one of two shaders, picked by the
 * mirror flag. The mirror shader has a scene capture bound as SceneColor, while the nebula shader
 * receives game time and a detail scale. Each vertex's red and green bytes carry where that vertex
 * lands inside the cube's on-screen bounding box, which ProjectedWindow computes. When the chosen
 * shader is null, a textured cube is drawn instead. With a shader pack active, first-person draws
 * are queued in the static PENDING_HANDS list and drawn later by renderPendingHands, which puts
 * back the matrices it changes.
 */
package com.renvivel.goeticlegacy.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public final class AnomalyItemRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * These textures are used only when the chosen shader is null. The same mirror flag picks
     * between them.
     */
    private static final ResourceLocation MIRROR_FALLBACK = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/block/mind_mirror.png");
    private static final ResourceLocation NEBULA_FALLBACK = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/misc/painterly_twilight_clouds.png");

    /**
     * This list is static and shared by every instance. Entries added in m_108829_ stay until
     * renderPendingHands runs, which draws them and then clears the whole list in a finally block,
     * even if a draw throws.
     */
    private static final List<PendingHand> PENDING_HANDS = new ArrayList<>();

    /**
     * The flag picks the shader, render type, fallback texture and uniform setup. A given instance
     * always draws the same kind.
     */
    private final boolean mirror;

    public AnomalyItemRenderer(boolean mirror) {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
        this.mirror = mirror;
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack poseStack, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        ShaderInstance shader = this.mirror ? ModShaders.getMirrorAnomalyItemShader() : ModShaders.getNebulaAnomalyItemShader();
        if (shader == null) {
            renderFallback(poseStack, buffer, this.mirror ? MIRROR_FALLBACK : NEBULA_FALLBACK);
            return;
        }

        // With a shader pack active, first-person items are queued and drawn later by renderPendingHands.
        if (context.m_269069_() && Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) {
            // The current model-view matrix is folded into the saved pose, because
            // renderPendingHands later sets model-view to identity. Boolean.TRUE.equals in the
            // test above treats a null result as no pack.
            Matrix4f pose = new Matrix4f(RenderSystem.getModelViewMatrix()).mul(new Matrix4f(poseStack.m_85850_().m_252922_()));
            Matrix3f normal = new Matrix3f(RenderSystem.getModelViewMatrix()).mul(new Matrix3f(poseStack.m_85850_().m_252943_()));
            // The matrices are copied into new JOML objects, so later changes to the pose stack or
            // to the RenderSystem matrices leave the queued entry unchanged.
            PENDING_HANDS.add(new PendingHand(this.mirror, pose, normal, new Matrix4f(RenderSystem.getProjectionMatrix())));
            return;
        }

        RenderType renderType = this.mirror ? ModRenderTypes.MIRROR_ANOMALY_ITEM : ModRenderTypes.NEBULA_ANOMALY_ITEM;
        // Only a BufferSource gets the calls around the draw. Both prepareShader's uniforms and
        // the cube go through the same shader, so pending draws are flushed with m_109911_() first
        // and m_109912_(renderType) follows right after the cube. Other buffer types just receive
        // the cube's vertices.
        MultiBufferSource.BufferSource bufferSource = buffer instanceof MultiBufferSource.BufferSource source ? source : null;
        if (bufferSource != null) {
            bufferSource.m_109911_();
        }
        // The detail scale depends on the context: 0.0 in the GUI, 0.9 when m_269069_() is true,
        // and 0.76 otherwise. The mirror branch of prepareShader ignores this value.
        prepareShader(this.mirror, context == ItemDisplayContext.GUI ? 0.0F : (context.m_269069_() ? 0.9F : 0.76F));
        renderCube(poseStack, buffer, renderType);
        if (bufferSource != null) {
            bufferSource.m_109912_(renderType);
        }
    }

    /**
     * Draws each queued entry with the pose, normal and projection saved for it. Model-view is set
     * to identity because each saved pose already includes the model-view from when it was queued.
     * The method returns at once on an empty list, and it discards the list without drawing when
     * f_91073_ or f_91074_ is null.
     */
    public static void renderPendingHands() {
        if (PENDING_HANDS.isEmpty()) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) {
            PENDING_HANDS.clear();
            return;
        }

        Matrix4f previousModelView = new Matrix4f(RenderSystem.getModelViewMatrix());
        Matrix4f previousProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        MultiBufferSource.BufferSource buffer = minecraft.m_91269_().m_110104_();
        try {
            // Anything already in the buffer is flushed before the matrices change, so it is drawn
            // with the matrices it was built for.
            buffer.m_109911_();
            RenderSystem.getModelViewMatrix().identity();
            for (PendingHand pending : PENDING_HANDS) {
                RenderSystem.getProjectionMatrix().set(pending.projection());
                PoseStack poseStack = new PoseStack();
                poseStack.m_85850_().m_252922_().set(pending.pose());
                poseStack.m_85850_().m_252943_().set(pending.normal());
                // This uses the same 0.9 that m_108829_ gives when m_269069_() is true, since only
                // those draws are queued.
                prepareShader(pending.mirror(), 0.9F);
                RenderType renderType = pending.mirror() ? ModRenderTypes.MIRROR_ANOMALY_ITEM : ModRenderTypes.NEBULA_ANOMALY_ITEM;
                renderCube(poseStack, buffer, renderType);
                // This is called once per entry, so each cube is finished under its own projection
                // and uniforms before the next entry replaces them.
                buffer.m_109912_(renderType);
            }
        } finally {
            PENDING_HANDS.clear();
            // The previous matrices are put back after the list is cleared, even when a draw
            // throws, so later rendering sees the matrices it had before.
            RenderSystem.getModelViewMatrix().set(previousModelView);
            RenderSystem.getProjectionMatrix().set(previousProjection);
        }
    }

    /**
     * Sets the per-draw uniforms for one kind. Mirror binds the scene capture as SceneColor and
     * writes 1 or 0 to the capture-ready uniform, depending on what bind returned. Nebula writes
     * the time and detailScale. Every uniform is written only when it is non-null, and a null
     * mirror shader leaves everything unset.
     */
    private static void prepareShader(boolean mirror, float detailScale) {
        if (mirror) {
            ShaderInstance shader = ModShaders.getMirrorAnomalyItemShader();
            if (shader == null) {
                return;
            }
            boolean ready = ScreenSceneCapture.bind(shader, "SceneColor", ModShaders.mirrorAnomalyItemScreenSize);
            if (ModShaders.mirrorAnomalyItemCaptureReady != null) {
                ModShaders.mirrorAnomalyItemCaptureReady.m_142617_(ready ? 1 : 0);
            }
            return;
        }

        // The time is level time plus partial tick, so it moves smoothly between ticks. For
        // example, 1200 with a partial tick of 0.25 gives 1200.25. The value is 0 when there is no
        // level.
        float gameTime = Minecraft.m_91087_().f_91073_ == null
                ? 0.0F
                : Minecraft.m_91087_().f_91073_.m_46467_() + Minecraft.m_91087_().getPartialTick();
        if (ModShaders.nebulaAnomalyItemGameTime != null) {
            ModShaders.nebulaAnomalyItemGameTime.m_5985_(gameTime);
        }
        if (ModShaders.nebulaAnomalyItemDetailScale != null) {
            ModShaders.nebulaAnomalyItemDetailScale.m_5985_(detailScale);
        }
    }

    /**
     * The window is built from the final pose before any vertex is written. Every face's colours
     * are then relative to the same bounds covering the whole cube.
     */
    private static void renderCube(PoseStack poseStack, MultiBufferSource buffer, RenderType renderType) {
        poseStack.m_85836_();
        VertexConsumer vertexConsumer = buffer.m_6299_(renderType);
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        ProjectedWindow window = ProjectedWindow.create(pose);

        // All six faces are emitted, so the cube spans 0 to 1 on each axis in pose space.
        for (Direction direction : Direction.values()) {
            quad(vertexConsumer, pose, normal, window, direction);
        }

        poseStack.m_85849_();
    }

    /**
     * This is the path without a shader: the same cube, with each face showing the whole texture.
     * Every vertex gets white colour, overlay f_118083_ and light 15728880.
     */
    private static void renderFallback(PoseStack poseStack, MultiBufferSource buffer, ResourceLocation texture) {
        poseStack.m_85836_();
        VertexConsumer vertexConsumer = buffer.m_6299_(RenderType.m_110446_(texture));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();

        for (Direction direction : Direction.values()) {
            texturedQuad(vertexConsumer, pose, normal, direction);
        }

        poseStack.m_85849_();
    }

    private static void quad(VertexConsumer vertexConsumer, Matrix4f pose, Matrix3f normal, ProjectedWindow window, Direction direction) {
        // Each face lists its four corners in a fixed order. The normal written with each vertex
        // is that direction's unit step; for example, UP gives (0, 1, 0).
        float[][] vertices = switch (direction) {
            case DOWN -> new float[][] {
                    {0.0F, 0.0F, 1.0F},
                    {1.0F, 0.0F, 1.0F},
                    {1.0F, 0.0F, 0.0F},
                    {0.0F, 0.0F, 0.0F}
            };
            case UP -> new float[][] {
                    {0.0F, 1.0F, 0.0F},
                    {1.0F, 1.0F, 0.0F},
                    {1.0F, 1.0F, 1.0F},
                    {0.0F, 1.0F, 1.0F}
            };
            case NORTH -> new float[][] {
                    {1.0F, 0.0F, 0.0F},
                    {1.0F, 1.0F, 0.0F},
                    {0.0F, 1.0F, 0.0F},
                    {0.0F, 0.0F, 0.0F}
            };
            case SOUTH -> new float[][] {
                    {0.0F, 0.0F, 1.0F},
                    {0.0F, 1.0F, 1.0F},
                    {1.0F, 1.0F, 1.0F},
                    {1.0F, 0.0F, 1.0F}
            };
            case WEST -> new float[][] {
                    {0.0F, 0.0F, 0.0F},
                    {0.0F, 1.0F, 0.0F},
                    {0.0F, 1.0F, 1.0F},
                    {0.0F, 0.0F, 1.0F}
            };
            case EAST -> new float[][] {
                    {1.0F, 0.0F, 1.0F},
                    {1.0F, 1.0F, 1.0F},
                    {1.0F, 1.0F, 0.0F},
                    {1.0F, 0.0F, 0.0F}
            };
        };

        // Only red and green vary. Blue and alpha stay at 255, and no texture coordinate is
        // written.
        for (float[] vertex : vertices) {
            // Red and green carry the vertex position inside the projected screen window.
            int[] uv = window.encode(vertex[0], vertex[1], vertex[2]);
            vertexConsumer.m_252986_(pose, vertex[0], vertex[1], vertex[2])
                    .m_6122_(uv[0], uv[1], 255, 255)
                    .m_252939_(normal, direction.m_122429_(), direction.m_122430_(), direction.m_122431_())
                    .m_5752_();
        }
    }

    /**
     * This is a snapshot of one queued draw. The pose already includes the model-view matrix from
     * the moment it was queued.
     */
    private record PendingHand(boolean mirror, Matrix4f pose, Matrix3f normal, Matrix4f projection) {}

    private static void texturedQuad(VertexConsumer vertexConsumer, Matrix4f pose, Matrix3f normal, Direction direction) {
        float[][] vertices = switch (direction) {
            case DOWN -> new float[][] {
                    {0.0F, 0.0F, 1.0F},
                    {1.0F, 0.0F, 1.0F},
                    {1.0F, 0.0F, 0.0F},
                    {0.0F, 0.0F, 0.0F}
            };
            case UP -> new float[][] {
                    {0.0F, 1.0F, 0.0F},
                    {1.0F, 1.0F, 0.0F},
                    {1.0F, 1.0F, 1.0F},
                    {0.0F, 1.0F, 1.0F}
            };
            case NORTH -> new float[][] {
                    {1.0F, 0.0F, 0.0F},
                    {1.0F, 1.0F, 0.0F},
                    {0.0F, 1.0F, 0.0F},
                    {0.0F, 0.0F, 0.0F}
            };
            case SOUTH -> new float[][] {
                    {0.0F, 0.0F, 1.0F},
                    {0.0F, 1.0F, 1.0F},
                    {1.0F, 1.0F, 1.0F},
                    {1.0F, 0.0F, 1.0F}
            };
            case WEST -> new float[][] {
                    {0.0F, 0.0F, 0.0F},
                    {0.0F, 1.0F, 0.0F},
                    {0.0F, 1.0F, 1.0F},
                    {0.0F, 0.0F, 1.0F}
            };
            case EAST -> new float[][] {
                    {1.0F, 0.0F, 1.0F},
                    {1.0F, 1.0F, 1.0F},
                    {1.0F, 1.0F, 0.0F},
                    {1.0F, 0.0F, 0.0F}
            };
        };

        // Corner i gets uv[i], so each face shows the full texture exactly once. On SOUTH, for
        // example, the corner (0, 0, 1) gets (0, 1) and the corner (1, 1, 1) gets (1, 0).
        float[][] uv = {
                {0.0F, 1.0F},
                {0.0F, 0.0F},
                {1.0F, 0.0F},
                {1.0F, 1.0F}
        };

        for (int i = 0; i < vertices.length; i++) {
            vertexConsumer.m_252986_(pose, vertices[i][0], vertices[i][1], vertices[i][2])
                    .m_6122_(255, 255, 255, 255)
                    .m_7421_(uv[i][0], uv[i][1])
                    .m_86008_(OverlayTexture.f_118083_)
                    .m_85969_(15728880)
                    .m_252939_(normal, direction.m_122429_(), direction.m_122430_(), direction.m_122431_())
                    .m_5752_();
        }
    }

    /**
     * Holds the cube's screen-space bounds. mvp is projection times model-view times pose. The min
     * and max fields are the x and y extents, in normalized device coordinates, over the cube's
     * eight corners.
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

            // The three loops visit every corner of the unit cube, from (0, 0, 0) to (1, 1, 1),
            // eight points in all.
            for (int z = 0; z <= 1; z++) {
                for (int y = 0; y <= 1; y++) {
                    for (int x = 0; x <= 1; x++) {
                        Vector4f clip = mvp.transform(new Vector4f(x, y, z, 1.0F));
                        // Dividing by the absolute value of w, with a floor of 0.00001, avoids
                        // division by zero at w = 0. It also keeps the sign of x and y for corners
                        // where w is negative.
                        float invW = 1.0F / Math.max(Math.abs(clip.w()), 0.00001F);
                        float ndcX = clip.x() * invW;
                        float ndcY = clip.y() * invW;
                        minX = Math.min(minX, ndcX);
                        minY = Math.min(minY, ndcY);
                        maxX = Math.max(maxX, ndcX);
                        maxY = Math.max(maxY, ndcY);
                    }
                }
            }

            return new ProjectedWindow(mvp, minX, minY, maxX, maxY);
        }

        /**
         * This repeats the same projection used in create, so a cube corner maps onto the window's
         * edges and interior points fall between them.
         */
        int[] encode(float x, float y, float z) {
            Vector4f clip = mvp.transform(new Vector4f(x, y, z, 1.0F));
            float invW = 1.0F / Math.max(Math.abs(clip.w()), 0.00001F);
            float ndcX = clip.x() * invW;
            float ndcY = clip.y() * invW;
            // u and v run from 0 at the window's min edge to 1 at its max edge. Spans narrower
            // than 0.00001 are floored to avoid dividing by zero.
            float u = (ndcX - this.minX) / Math.max(this.maxX - this.minX, 0.00001F);
            float v = (ndcY - this.minY) / Math.max(this.maxY - this.minY, 0.00001F);
            // The values are scaled to 0..255 and clamped. For example, a point halfway across the
            // window gives round(0.5 × 255) = 128.
            return new int[] {
                    Math.max(0, Math.min(255, Math.round(u * 255.0F))),
                    Math.max(0, Math.min(255, Math.round(v * 255.0F)))
            };
        }
    }
}
