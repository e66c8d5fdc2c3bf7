/*
 * Captures phase-two statue and sage cavalry geometry into CPU-side vertex lists during entity
 * rendering, then replays it later in the frame with a dedicated shader. submit and submitCavalry
 * work only while the world-frame window opened at the after-sky stage is open. Each queues body,
 * cape and shard draws, takes one pooled Capture per draw, and undoes everything it added if any
 * step throws. At the after-particles stage, or at the end of the level when a shader pack is
 * active, flush hands the queued draws to the rift batch renderer, whose passes call draw, and
 * then returns every capture to the pool. The pool's GPU buffers are closed on logout, on client
 * level unload and on shader reload.
 */
package com.renvivel.goeticlegacy.client.visual.statue;

import com.google.common.collect.ImmutableMap;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.render.WorldEffectDepth;
import com.renvivel.goeticlegacy.client.render.model.cavalry.SageCavalryMountedModel;
import com.renvivel.goeticlegacy.client.render.model.cavalry.SageCavalryV2Model;
import com.renvivel.goeticlegacy.client.render.model.cavalry.SageCavalryWalkingModel;
import com.renvivel.goeticlegacy.client.render.model.statue.StatueModel;
import com.renvivel.goeticlegacy.client.renderer.StatueRenderer;
import com.renvivel.goeticlegacy.client.util.ShaderPackDetector;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.sage.SagePortalBuffers;
import com.renvivel.goeticlegacy.common.entity.cavalry.SageCavalryEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelAccessor;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * All state is static and shared between the submit methods, the stage handlers and the pool
 * cleanup, so the queue and the capture cursor always describe the current frame.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class StatuePhaseTwoVisuals {

    /**
     * Each uploaded vertex holds a position, a four-float generic slot that Capture.upload fills
     * with red, the two face sizes and shade, and then one texture coordinate. The shader is
     * registered against this same format.
     */
    private static final VertexFormat FORMAT = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", DefaultVertexFormat.f_85804_)
            .put("Color", new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.GENERIC, 4))
            .put("UV0", DefaultVertexFormat.f_85806_).build());

    /**
     * Stays null until shader registration succeeds and is nulled again at each registration;
     * while it is null both submit methods refuse and draw returns at once.
     */
    private static ShaderInstance shader;
    /**
     * True only between the after-sky and after-entities stages of a pass that is not a mirror
     * capture, which is the window in which submissions are accepted.
     */
    private static boolean worldFrame;
    /**
     * Draws queued this frame in submission order; every add follows an acquire and rollback trims
     * both, so the queue never holds more entries than captureCursor.
     */
    private static final List<Draw> QUEUE = new ArrayList<>();
    /**
     * Caps both queued draws and pooled captures; a statue takes three of each, so up to 64 statue
     * submissions fit in one frame.
     */
    private static final int MAX_DRAWS = 192;
    /**
     * Per-capture vertex ceiling; going past it throws CaptureOverflow, which the submit methods
     * treat as a silent refusal.
     */
    private static final int MAX_CAPTURE_VERTICES = 8192;
    /**
     * Splits each captured quad 0-1-2-3 into the triangles 0-1-2 and 0-2-3 during upload.
     */
    private static final int[] TRIANGLE = {0, 1, 2, 0, 2, 3};
    /**
     * Pool reused across frames; slots below captureCursor are in use this frame, and acquire
     * fills null slots lazily.
     */
    private static final Capture[] CAPTURES = new Capture[MAX_DRAWS];
    private static int captureCursor;
    /**
     * Limits non-overflow capture failures to one warning until the pool is next cleared.
     */
    private static boolean captureFailureLogged;
    private static final ResourceLocation CAPE = id("textures/entity/statue/statue_phase2_cape.png");
    public static final ResourceLocation CAVALRY_MOUNTED_GLOW = id("textures/entity/cavalry/mounted_glow.png");
    public static final ResourceLocation CAVALRY_WALKING_GLOW = id("textures/entity/cavalry/walking_glow.png");
    private static final ResourceLocation CAVALRY_MOUNTED_EYES = id("textures/entity/cavalry/mounted_eyes.png");
    private static final ResourceLocation CAVALRY_WALKING_EYES = id("textures/entity/cavalry/walking_eyes.png");
    private static final ResourceLocation CAVALRY_CAPE = id("textures/entity/cavalry/cavalry_phase2_cape.png");
    private static final ResourceLocation CAVALRY_SHARDS = id("textures/entity/cavalry/cavalry_phase2_shards.png");
    public static final ResourceLocation EYES = id("textures/entity/statue/statue_eyes.png");
    /**
     * Built once at class load. submit writes CLOTH's upper rotation on every call, so the swing
     * left by the previous statue is always overwritten before rendering.
     */
    private static final ModelPart CLOTH = cloth();
    private static final ModelPart CAVALRY_CLOTH = cavalryCloth();
    private static final ModelPart CAVALRY_BODY_SHARDS = cavalryShards(0);
    private static final ModelPart CAVALRY_HEAD_SHARDS = cavalryShards(1);
    private static final ModelPart CAVALRY_HORSE_SHARDS = cavalryShards(2);

    private StatuePhaseTwoVisuals() { }

    /**
     * One deferred draw. mvp is projection times model-view taken at submit time. mode selects
     * body 0, cape 1 or shards 2 in the shader and also decides whether the body pass skips the
     * draw. eyes turns on the eye sampler, and vertices is the pooled capture that holds the
     * geometry.
     */
    private record Draw(Matrix4f mvp, ResourceLocation texture, ResourceLocation eyesTexture, int mode, float time, Capture vertices, boolean eyes) { }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("goeticlegacy", path);
    }

    /**
     * Two one-unit-thick panels, 9 wide, on a 20x20 texture: an upper panel 10 tall and a lower
     * panel 8 tall. The lower one hangs from the upper's y 9 with a 0.1745 radian tilt, so
     * rotating the upper panel swings both.
     */
    private static ModelPart cloth() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition upper = mesh.m_171576_().m_171599_("upper",
                CubeListBuilder.m_171558_().m_171514_(0, 0).m_171481_(-4.5F, -1.0F, -0.5F, 9.0F, 10.0F, 1.0F), PartPose.f_171404_);
        upper.m_171599_("lower",
                CubeListBuilder.m_171558_().m_171514_(0, 11).m_171481_(-4.5F, 0.0F, -0.5F, 9.0F, 8.0F, 1.0F),
                PartPose.m_171423_(0.0F, 9.0F, 0.0F, 0.1745F, 0.0F, 0.0F));
        return LayerDefinition.m_171565_(mesh, 20, 20).m_171564_();
    }

    /**
     * The cavalry cape is a separate instance of the same mesh, so statue swing rotations written
     * to CLOTH never reach it.
     */
    private static ModelPart cavalryCloth() { return cloth(); }

    /**
     * Group 1 builds two head shards, group 2 builds two horse shards, and any other value builds
     * three body shards. Each row is centre x, y, z followed by width, height and thickness; each
     * box is centred on its offset and gets its own 8-pixel texture column on a 32x16 texture.
     */
    private static ModelPart cavalryShards(int group) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        float[][] boxes = switch (group) {
            case 1 -> new float[][]{{-2.4F, -4.2F, -4.0F, 1.5F, 2.5F, 0.55F}, {2.6F, -2.8F, -3.5F, 1.25F, 2.1F, 0.5F}};
            case 2 -> new float[][]{{-2.8F, -1.0F, -8.0F, 1.7F, 2.4F, 0.65F}, {2.8F, -0.4F, -7.5F, 1.35F, 2.0F, 0.6F}};
            default -> new float[][]{{-4.3F, -7.0F, 1.8F, 1.7F, 2.8F, 0.6F}, {3.8F, -5.5F, 1.5F, 1.45F, 2.2F, 0.55F}, {0.0F, -10.0F, 1.8F, 1.2F, 1.8F, 0.5F}};
        };
        for (int i = 0; i < boxes.length; i++) {
            float[] p = boxes[i];
            root.m_171599_("shard" + i, CubeListBuilder.m_171558_().m_171514_(i * 8, 0).m_171481_(-p[3] * 0.5F, -p[4] * 0.5F, -p[5] * 0.5F, p[3], p[4], p[5]),
                    PartPose.m_171419_(p[0], p[1], p[2]));
        }
        return LayerDefinition.m_171565_(mesh, 32, 16).m_171564_();
    }

    /**
     * Records one statue's glowing body, its cape and seven floating shards as three queued draws
     * and returns true, or returns false with the queue and pool unchanged. The caller's pose
     * stack goes back to its entry pose whatever happens, because an exception can leave anchor
     * pushes on it.
     */
    public static <T extends StatueEntity> boolean submit(T entity, StatueModel<T> model, PoseStack poses,
            MultiBufferSource buffers, float swing, float amount, float partial) {
        // Refuses outside the world-frame window, without a shader, or once more than 189 draws
        // are queued, which leaves room for the three draws this call adds.
        if (!worldFrame || shader == null || QUEUE.size() > MAX_DRAWS - 3) return false;
        // These marks let the finally block undo only this call's draws and captures if any step
        // fails.
        int queueMark = QUEUE.size();
        int captureMark = captureCursor;
        PoseStack.Pose entryPose = poses.m_85850_();
        boolean complete = false;
        try {
            // Seconds of game time including the partial tick; at game time 1200 and partial 0.5
            // this is 60.025.
            float time = (entity.m_9236_().m_46467_() + partial) / 20.0F;
            // The projection and model-view in effect now are frozen into the draw, because the
            // draw itself happens at a later stage.
            Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
            Capture body = acquire();
            // Capture ignores the full-bright light and zero overlay values and keeps only
            // position, texture, color and the normal slot.
            model.m_7695_(poses, clip(buffers, body), 15728880, 0, 1.0F, 1.0F, 1.0F, 1.0F);
            // Body draw: mode 0 with eyes enabled, textured with what StatueRenderer.texture
            // returns for the role when passed true.
            QUEUE.add(new Draw(mvp, StatueRenderer.texture(entity.role(), true), EYES, 0, time, body, true));

            Capture cape = acquire();
            poses.m_85836_();
            try {
                // Moves the pose to the model's cloth anchor; golems get a cape 2% larger.
                model.applyClothAnchor(poses);
                float scale = entity.role() == StatueRole.GOLEM ? 1.02F : 1.0F;
                poses.m_85841_(scale, scale, scale);
                // The min of a cosine and its opposite is minus its absolute value, so the angle
                // is 0.1309 plus 0.7 times amount times the absolute cosine. At swing 0 and amount
                // 1 this gives 0.8309, and it never drops below 0.1309 while amount is
                // non-negative.
                CLOTH.m_171324_("upper").f_104203_ = 0.1309F - Math.min((float) Math.cos(swing * 0.6662F), (float) Math.cos(swing * 0.6662F + Math.PI)) * 1.4F * amount / 2.0F;
                CLOTH.m_104306_(poses, clip(buffers, cape), 15728880, 0, 1.0F, 1.0F, 1.0F, 1.0F);
            } finally { poses.m_85849_(); }
            QUEUE.add(new Draw(mvp, CAPE, EYES, 1, time, cape, false));

            Capture shards = acquire();
            // All seven PIECES share one capture; each shard emits 64 vertices, so this capture
            // holds 448, far below the per-capture limit.
            for (int i = 0; i < 7; i++) shard(entity, model, poses, clip(buffers, shards), time, i);
            QUEUE.add(new Draw(mvp, CAPE, EYES, 2, time, shards, false));
            // Set before the finally runs so that a successful call keeps its draws;
            // WorldEffectDepth.request is reached only on success.
            complete = true;
            WorldEffectDepth.request();
            return true;
        } catch (RuntimeException failure) {
            // Budget overflow is an expected refusal and stays silent; any other failure warns
            // once.
            if (!(failure instanceof CaptureOverflow) && !captureFailureLogged) {
                captureFailureLogged = true;
                LogUtils.getLogger().warn("Statue capture failed; authored glow fallback", failure);
            }
            return false;
        } finally {
            while (poses.m_85850_() != entryPose) poses.m_85849_();
            if (!complete) rollback(queueMark, captureMark);
        }
    }

    /**
     * Follows the same capture-and-queue contract as submit, for a sage cavalry: a glowing body,
     * the shared cape mesh and shard boxes, each placed by anchor methods on whichever of the
     * three known model types is passed. With any other model type the anchors are skipped, and
     * the cape and the body and head shards render at the current pose.
     */
    public static boolean submitCavalry(SageCavalryEntity entity, EntityModel<SageCavalryEntity> model,
            PoseStack poses, MultiBufferSource buffers, float partial) {
        // Refuses once more than 188 draws are queued; this call adds three.
        if (!worldFrame || shader == null || QUEUE.size() > MAX_DRAWS - 4) return false;
        int queueMark = QUEUE.size();
        int captureMark = captureCursor;
        PoseStack.Pose entryPose = poses.m_85850_();
        boolean complete = false;
        // The V2 model uses its own eye texture; other models pick walking or mounted eyes from
        // the dismount state, and the same choice drives the glow mask below. All three draws
        // carry this eye texture.
        boolean isV2 = model instanceof SageCavalryV2Model;
        ResourceLocation eyesTexture = isV2
                ? id("textures/entity/cavalry/v2/eyes.png")
                : entity.isDismounted() ? CAVALRY_WALKING_EYES : CAVALRY_MOUNTED_EYES;
        try {
            float time = (entity.m_9236_().m_46467_() + partial) / 20.0F;
            Matrix4f mvp = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
            Capture body = acquire();
            model.m_7695_(poses, clip(buffers, body), 15728880, 0, 1.0F, 1.0F, 1.0F, 1.0F);
            ResourceLocation glowMask = isV2
                    ? id("textures/entity/cavalry/v2/glow.png")
                    : entity.isDismounted() ? CAVALRY_WALKING_GLOW : CAVALRY_MOUNTED_GLOW;
            // The body draw samples the glow mask as albedo, with eyes enabled.
            QUEUE.add(new Draw(mvp, glowMask, eyesTexture, 0, time, body, true));

            Capture cape = acquire();
            poses.m_85836_();
            try {
                if (model instanceof SageCavalryMountedModel mounted) mounted.applyPhaseTwoCapeAnchor(poses);
                else if (model instanceof SageCavalryWalkingModel walking) walking.applyPhaseTwoCapeAnchor(poses);
                else if (model instanceof SageCavalryV2Model next) next.applyPhaseTwoCapeAnchor(poses);
                // This cloth instance never has its rotations set here, so the cape hangs with
                // only its built-in lower tilt.
                CAVALRY_CLOTH.m_104306_(poses, clip(buffers, cape), 15728880, 0, 1.0F, 1.0F, 1.0F, 1.0F);
            } finally { poses.m_85849_(); }
            QUEUE.add(new Draw(mvp, CAVALRY_CAPE, eyesTexture, 1, time, cape, false));

            // Body, head and, where present, horse shards all go into this single capture.
            Capture shards = acquire();
            poses.m_85836_();
            try {
                if (model instanceof SageCavalryMountedModel mounted) mounted.applyPhaseTwoBodyShardsAnchor(poses);
                else if (model instanceof SageCavalryWalkingModel walking) walking.applyPhaseTwoBodyShardsAnchor(poses);
                else if (model instanceof SageCavalryV2Model next) next.applyPhaseTwoBodyShardsAnchor(poses);
                // shardAttributes replaces every normal with 12, 12, 0.72, which fills the same
                // face-size and shade slots that statue shards fill with measured values.
                CAVALRY_BODY_SHARDS.m_104306_(poses, clip(buffers, shardAttributes(shards)), 15728880, 0, 1.0F, 1.0F, 1.0F, 1.0F);
            } finally { poses.m_85849_(); }
            poses.m_85836_();
            try {
                if (model instanceof SageCavalryMountedModel mounted) mounted.applyPhaseTwoHeadShardsAnchor(poses);
                else if (model instanceof SageCavalryWalkingModel walking) walking.applyPhaseTwoHeadShardsAnchor(poses);
                else if (model instanceof SageCavalryV2Model next) next.applyPhaseTwoHeadShardsAnchor(poses);
                CAVALRY_HEAD_SHARDS.m_104306_(poses, clip(buffers, shardAttributes(shards)), 15728880, 0, 1.0F, 1.0F, 1.0F, 1.0F);
            } finally { poses.m_85849_(); }
            // Only mounted and V2 models get horse shards; the walking model has none.
            if (model instanceof SageCavalryMountedModel mounted) {
                poses.m_85836_();
                try {
                    mounted.applyPhaseTwoHorseShardsAnchor(poses);
                    CAVALRY_HORSE_SHARDS.m_104306_(poses, clip(buffers, shardAttributes(shards)), 15728880, 0, 1.0F, 1.0F, 1.0F, 1.0F);
                } finally { poses.m_85849_(); }
            }
            if (model instanceof SageCavalryV2Model next) {
                poses.m_85836_();
                try {
                    next.applyPhaseTwoHorseShardsAnchor(poses);
                    CAVALRY_HORSE_SHARDS.m_104306_(poses, clip(buffers, shardAttributes(shards)), 15728880, 0, 1.0F, 1.0F, 1.0F, 1.0F);
                } finally { poses.m_85849_(); }
            }
            QUEUE.add(new Draw(mvp, CAVALRY_SHARDS, eyesTexture, 2, time, shards, false));
            complete = true;
            WorldEffectDepth.request();
            return true;
        } catch (RuntimeException failure) {
            if (!(failure instanceof CaptureOverflow) && !captureFailureLogged) {
                captureFailureLogged = true;
                LogUtils.getLogger().warn("Cavalry phase-two capture failed; authored fallback", failure);
            }
            return false;
        } finally {
            while (poses.m_85850_() != entryPose) poses.m_85849_();
            if (!complete) rollback(queueMark, captureMark);
        }
    }

    /**
     * When the buffer source is a SagePortalBuffers, its clip method wraps the capture; any other
     * source records straight into the capture.
     */
    private static VertexConsumer clip(MultiBufferSource buffers, VertexConsumer capture) {
        return buffers instanceof SagePortalBuffers portal ? portal.clip(capture) : capture;
    }

    /**
     * Forwards every call unchanged except the normal, which becomes 12, 12, 0.72; Capture reads
     * these as face width and height in pixels and as shade.
     */
    private static VertexConsumer shardAttributes(VertexConsumer delegate) {
        return new VertexConsumer() {
            @Override public VertexConsumer m_5483_(double x, double y, double z) { return delegate.m_5483_(x, y, z); }
            @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { return delegate.m_6122_(r, g, b, a); }
            @Override public VertexConsumer m_7421_(float u, float v) { return delegate.m_7421_(u, v); }
            @Override public VertexConsumer m_7122_(int u, int v) { return delegate.m_7122_(u, v); }
            @Override public VertexConsumer m_7120_(int u, int v) { return delegate.m_7120_(u, v); }
            @Override public VertexConsumer m_5601_(float x, float y, float z) { return delegate.m_5601_(12.0F, 12.0F, 0.72F); }
            @Override public void m_5752_() { delegate.m_5752_(); }
            @Override public void m_7404_(int r, int g, int b, int a) { delegate.m_7404_(r, g, b, a); }
            @Override public void m_141991_() { delegate.m_141991_(); }
        };
    }

    // x, y, z, width, height, thickness, x/y/z rotation in degrees, animation phase.
    private static final float[][] PIECES = {
            {-0.60F, 1.56F, 0.02F, 0.34F, 0.23F, 0.38F, -12, -18, -23, 0.20F},
            {-0.86F, 1.42F, -0.08F, 0.17F, 0.13F, 0.23F, 15, 14, -35, 1.80F},
            {0.60F, 1.56F, -0.18F, 0.34F, 0.23F, 0.37F, 10, 20, 25, 2.50F},
            {0.86F, 1.43F, -0.29F, 0.16F, 0.13F, 0.21F, -8, -15, 33, 4.10F},
            {-0.38F, 1.96F, -0.40F, 0.17F, 0.33F, 0.12F, -14, -10, 24, 0.80F},
            {0.29F, 2.12F, -0.48F, 0.16F, 0.35F, 0.12F, -12, 12, -13, 3.20F},
            {0.52F, 1.91F, -0.41F, 0.13F, 0.25F, 0.11F, 6, 18, -31, 5.00F}
    };
    /**
     * Pentagon corners in units of width and height, listed in a single winding order; shard
     * scales them into the front and back faces of each prism.
     */
    private static final float[][] OUTLINE = {{-0.50F, -0.37F}, {0.31F, -0.50F}, {0.55F, -0.06F}, {0.21F, 0.47F}, {-0.39F, 0.36F}};

    /**
     * Builds one pentagonal prism shard in the consumer as seven faces (front, back and five
     * sides), placed relative to the model's phase-two anchor and bobbing and wobbling over time.
     * Each triangle is sent as four vertices with the last one repeated, because Capture splits
     * every four vertices into two triangles, and the second of these then collapses to nothing.
     */
    private static <T extends StatueEntity> void shard(T entity, StatueModel<T> model, PoseStack poses,
            VertexConsumer consumer, float time, int index) {
        float[] p = PIECES[index];
        // Indices 4 to 6 float around the head and 0 to 3 around the body.
        boolean head = index >= 4;
        float x = p[0], y = p[1], z = p[2];
        // The spearman uses the PIECES offsets as written. Other roles rebase them on the role's
        // bounds from StatuePhaseTwoBindings, averaging entries [0] and [1] on each axis.
        if (entity.role() != StatueRole.SPEARMAN) {
            float[][] bounds = StatuePhaseTwoBindings.bounds(entity.role(), head);
            if (head) {
                x += (bounds[0][0] + bounds[1][0]) / 2 + 0.0368F;
                y = y + bounds[1][1] - 1.859375F;
                z = z + bounds[0][2] + 0.25662118F;
            } else {
                // Body shards sit outside the bounds on the side of their original x sign. Odd
                // indices go 0.32 past the half width and even ones 0.12, so index 1, at x -0.86,
                // lands at centre minus half width minus 0.32.
                x = (bounds[0][0] + bounds[1][0]) / 2 + Math.signum(x) * ((bounds[1][0] - bounds[0][0]) / 2 + (index % 2 == 1 ? 0.32F : 0.12F));
                y = y + bounds[1][1] - 1.56F;
                z = z + (bounds[0][2] + bounds[1][2]) / 2 + 0.04712245F;
            }
        }
        float phase = p[9];
        poses.m_85836_();
        try {
            model.applyPhaseTwoAnchor(poses, head);
            // The role's inverse matrix from StatuePhaseTwoBindings is applied after the anchor
            // and before the offsets.
            poses.m_252931_(StatuePhaseTwoBindings.inverse(entity.role(), head));
            // Bob: x drifts 0.008 and z 0.010 on an 8 second cycle, y drifts 0.025 on a 4 second
            // cycle, and each piece's phase puts the shards out of step.
            poses.m_85837_(x + 0.008 * Math.sin(time * Math.PI / 4 + phase),
                    y + 0.025 * Math.sin(time * Math.PI / 2 + phase),
                    z + 0.010 * Math.cos(time * Math.PI / 4 + phase));
            float wave = (float) Math.sin(time * Math.PI / 4 + phase);
            // Rotations p[8], p[7] and p[6], in degrees, are applied in that order and wobble by
            // 1.5, 3 and 2 degrees.
            poses.m_252781_(Axis.f_252403_.m_252977_(p[8] + 1.5F * (float) Math.cos(time * Math.PI / 4 + phase)));
            poses.m_252781_(Axis.f_252436_.m_252977_(p[7] + 3.0F * wave));
            poses.m_252781_(Axis.f_252529_.m_252977_(p[6] + 2.0F * wave));
            // Front at plus half thickness and back at minus half thickness share the scaled
            // outline; for piece 0 the first corner sits at -0.17, -0.0851.
            Vector3f[] front = new Vector3f[5], back = new Vector3f[5];
            for (int i = 0; i < 5; i++) {
                front[i] = new Vector3f(OUTLINE[i][0] * p[3], OUTLINE[i][1] * p[4], p[5] / 2);
                back[i] = new Vector3f(front[i].x, front[i].y, -p[5] / 2);
            }
            // Direction toward the body: head shards use +z, body shards 0 and 1, which sit at
            // negative x, use +x and down, and the others use -x and down, normalised.
            Vector3f inward = head ? new Vector3f(0, 0, 1) : new Vector3f(index < 2 ? 1 : -1, -1, 0).normalize();
            for (int face = 0; face < 7; face++) {
                // The back vertices are reversed so that its winding, and therefore its computed
                // normal, faces away from the front. Side face f joins outline edge f-2 to (f-1)
                // mod 5, so face 6 closes the edge from corner 4 back to corner 0.
                Vector3f[] vertices = face == 0 ? front : face == 1 ? new Vector3f[]{back[4], back[3], back[2], back[1], back[0]} :
                        new Vector3f[]{front[face - 2], back[face - 2], back[(face - 1) % 5], front[(face - 1) % 5]};
                Vector3f n = new Vector3f(vertices[1]).sub(vertices[0]).cross(new Vector3f(vertices[2]).sub(vertices[0])).normalize();
                // Faces whose normal lies within about 66 degrees of inward are marked as cut
                // through the red channel, 255 versus 0.
                float cut = n.dot(inward) > 0.4 ? 1 : 0;
                // Face size in pixels for the shader: front and back use width and height, sides
                // use thickness and edge length; a width of 0.34 gives 0.34 / 0.053125 = 6.4.
                float faceX = face < 2 ? p[3] : p[5];
                float faceY = face < 2 ? p[4] : front[(face - 1) % 5].distance(front[face - 2]);
                float pixelsX = faceX / 0.053125F, pixelsY = faceY / 0.053125F;
                Vector3f normal = new Vector3f(n);
                // The face normal is turned into the pose's orientation before lighting, so shade
                // follows the shard's wobble.
                poses.m_85850_().m_252943_().transform(normal).normalize();
                // Ambient 0.46 plus two clamped directional terms; a face pointing straight up
                // gets 0.46 + 0.22 × 0.85 + 0.12 × 0.35 = 0.689.
                float shade = 0.46F + 0.22F * Math.max(0, normal.dot(new Vector3f(-0.35F, 0.85F, 0.40F))) + 0.12F * Math.max(0, normal.dot(new Vector3f(0.75F, 0.35F, -0.55F)));
                // Fans each face from vertex 0: the pentagon gives three triangles (12 vertices)
                // and each side quad two (8 vertices), so each shard has 2 × 12 + 5 × 8 = 64.
                for (int i = 1; i < vertices.length - 1; i++) for (int k : new int[]{0, i, i + 1, i + 1}) {
                    Vector3f v = vertices[k]; float u, vTex;
                    // Front and back map the texture flat across the outline; sides stretch it
                    // corner to corner by fan position, so k 0, 1, 2, 3 get (0,0), (1,0), (1,1),
                    // (0,1).
                    if (face < 2) { u = v.x / p[3] + 0.5F; vTex = v.y / p[4] + 0.5F; }
                    else { u = (k == 0 || k == 3) ? 0 : 1; vTex = k < 2 ? 0 : 1; }
                    // The normal slot carries pixel size and shade instead of a normal; Capture
                    // ignores the light and overlay values.
                    consumer.m_252986_(poses.m_85850_().m_252922_(), v.x, v.y, v.z).m_6122_((int) (cut * 255), 180, 255, 255)
                            .m_7421_(u, vTex).m_7122_(0, 0).m_7120_(240, 240).m_5601_(pixelsX, pixelsY, shade).m_5752_();
                }
            }
        } finally { poses.m_85849_(); }
    }

    /**
     * Splits the frame into a submission window and a flush point, and ignores mirror reflection
     * passes so they neither reset nor drain the queue.
     */
    @SubscribeEvent
    public static void stage(RenderLevelStageEvent event) {
        if (MirrorReflectionRenderer.isCapturing()) return;
        // AFTER_SKY starts a fresh frame: anything left over from an unflushed frame is rolled
        // back before submissions open.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) { resetFrame(); worldFrame = true; return; }
        // Submissions close once entities have rendered.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) { worldFrame = false; return; }
        // A null shader-pack state counts as inactive; when a pack is active the queue is left for
        // completedWorld.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || Boolean.TRUE.equals(ShaderPackDetector.isShaderPackActive())) return;
        flush();
    }

    /**
     * Runs last at AFTER_LEVEL and flushes whatever is still queued, which is nothing after a
     * normal flush at AFTER_PARTICLES; the depth scope and the render state close in reverse order
     * after the flush.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void completedWorld(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || MirrorReflectionRenderer.isCapturing() || QUEUE.isEmpty()) return;
        try (EffectRenderState state = new EffectRenderState(); var ignored = WorldEffectDepth.begin(event)) { flush(); }
    }

    private static void flush() {
        // Resets even when nothing is queued, so the capture cursor starts the next frame at zero.
        if (QUEUE.isEmpty()) { resetFrame(); return; }
        // The draws are snapshotted and the queue cleared before rendering, so the passes iterate
        // a fixed list; captures are reset only in the finally, after the batch returns.
        List<Draw> draws = List.copyOf(QUEUE);
        QUEUE.clear();
        try {
            // The batch renderer supplies a noise texture id and calls the passes: bodies draws
            // opaque materials, and the emission overloads draw additively, with the second one
            // forwarding its extract flag.
            RiftMainRenderer.renderSurfaceBatch(WorldEffectDepth.target(), (noise, cracks) -> new RiftMainRenderer.BatchPass() {
                @Override public void bodies(boolean srgb) { StatuePhaseTwoVisuals.draw(draws, noise, srgb, false, false); }
                @Override public void emission(boolean srgb) { StatuePhaseTwoVisuals.draw(draws, noise, srgb, true, false); }
                @Override public void emission(boolean srgb, boolean only) { StatuePhaseTwoVisuals.draw(draws, noise, srgb, true, only); }
            });
        } finally { resetFrame(); }
    }

    /**
     * Logout drops all GPU buffers and re-arms the failure warning.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) { clearPool(); }
    @SubscribeEvent public static void unload(LevelEvent.Unload event) {
        // Unloads that fail the m_5776_ check are skipped. Other unloads clear the pool only when
        // no client level remains or the unloaded level is the current one, so unloading some
        // other level keeps the pool.
        if (!event.getLevel().m_5776_()) return;
        LevelAccessor level = event.getLevel();
        Runnable clear = () -> {
            ClientLevel current = Minecraft.m_91087_().f_91073_;
            if (current == null || current == level) clearPool();
        };
        // Closing vertex buffers must happen on the render thread, so an unload seen on another
        // thread hands the clear to Minecraft's executor.
        if (RenderSystem.isOnRenderThread()) clear.run();
        else Minecraft.m_91087_().execute(clear);
    }

    /**
     * Hands out the next pooled capture, emptied, and throws the shared overflow once all 192
     * slots are taken this frame; each slot keeps its GPU buffer across frames.
     */
    private static Capture acquire() {
        if (captureCursor >= MAX_DRAWS) throw CaptureOverflow.INSTANCE;
        Capture capture = CAPTURES[captureCursor];
        if (capture == null) CAPTURES[captureCursor] = capture = new Capture();
        capture.reset(); captureCursor++; return capture;
    }
    /**
     * Truncates the queue to queueMark and resets captures back down to captureMark, newest first;
     * GPU buffers stay allocated for reuse.
     */
    private static void rollback(int queueMark, int captureMark) {
        QUEUE.subList(queueMark, QUEUE.size()).clear();
        while (captureCursor > captureMark) CAPTURES[--captureCursor].reset();
    }
    private static void resetFrame() { rollback(0, 0); }
    /**
     * Unlike resetFrame, this also closes every GPU buffer and drops the pooled captures, then
     * closes the submission window and re-arms the one-time warning.
     */
    private static void clearPool() { resetFrame(); for (Capture capture : CAPTURES) if (capture != null) capture.closeGpu(); Arrays.fill(CAPTURES, null); worldFrame = false; captureFailureLogged = false; }

    /**
     * A single preallocated instance with suppression and stack trace disabled, so a budget
     * refusal allocates nothing; both acquire and Capture's vertex limit throw it.
     */
    private static final class CaptureOverflow extends RuntimeException { private static final CaptureOverflow INSTANCE = new CaptureOverflow(); private CaptureOverflow() { super("Statue capture budget exceeded", null, false, false); } }

    /**
     * Renders every queued draw with the phase-two shader for one pass. Emission passes draw all
     * modes additively without depth writes; the body pass skips mode 0 and writes depth with
     * blending off.
     */
    private static void draw(List<Draw> draws, int noise, boolean srgb, boolean emission, boolean extract) {
        if (shader == null) return;
        RenderSystem.enableDepthTest(); RenderSystem.enableCull(); RenderSystem.depthMask(!emission);
        // Color adds the source onto the destination; the alpha factors zero and one leave the
        // target's alpha as it was.
        if (emission) { RenderSystem.enableBlend(); RenderSystem.blendFuncSeparate(1, 1, 0, 1); } else RenderSystem.disableBlend();
        // Per-pass uniforms; srgb and extract come from the batch renderer's pass.
        shader.m_173350_("Noise", noise); shader.m_173356_("OutputSrgb").m_5985_(srgb ? 1 : 0); shader.m_173356_("Extract").m_5985_(extract ? 1 : 0);
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        for (Draw d : draws) {
            // Mode 0 bodies contribute only to the emission passes.
            if (!emission && d.mode == 0) continue;
            shader.m_173356_("MaterialMode").m_5985_(d.mode); shader.m_173356_("Emission").m_5985_(emission ? 1 : 0); shader.m_173356_("EyesEnabled").m_5985_(d.eyes ? 1 : 0); shader.m_173356_("Time").m_5985_(d.time); shader.m_173356_("Mvp").m_5679_(d.mvp);
            Minecraft mc = Minecraft.m_91087_(); mc.m_91097_().m_174784_(d.texture); shader.m_173350_("Albedo", mc.m_91097_().m_118506_(d.texture).m_117963_());
            textures.m_174784_(d.eyesTexture()); shader.m_173350_("Eyes", textures.m_118506_(d.eyesTexture()).m_117963_());
            // Captures with fewer than four vertices have size 0 and are skipped before their
            // buffer is bound.
            RenderSystem.setShader(() -> shader); Capture c = d.vertices; if (c.size() == 0) continue;
            // Uploads once after each reset, then draws with the current matrices; the buffer is
            // unbound even if the upload or the draw throws.
            try { if (!c.uploaded) c.upload(); c.gpu.m_85921_(); c.gpu.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), shader); }
            finally { VertexBuffer.m_85931_(); }
        }
    }

    /**
     * Records vertices into a float array, 11 per vertex: position, texture, red, green, blue,
     * then the three normal-slot values, and later uploads them as triangles into a reusable
     * VertexBuffer. Attribute setters only latch the current values and m_5752_ commits them, so
     * any value not set keeps its last setting until reset.
     */
    private static final class Capture implements VertexConsumer {
        private VertexBuffer gpu; private boolean uploaded; private float[] data = new float[128 * 11]; private int inputVertices;
        private float x, y, z, u, v, r = 1, g = 1, b = 1, fx, fy, shade;
        private void closeGpu() { if (gpu != null) { gpu.close(); gpu = null; } uploaded = false; }
        /**
         * Expands each recorded quad into two triangles in a fresh Tesselator build and uploads
         * the result into this capture's DYNAMIC VertexBuffer, creating that buffer on first use.
         * On failure the build is ended and discarded and the GPU buffer closed before the
         * exception is rethrown.
         */
        private void upload() {
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            boolean building = false;
            try {
                builder.m_166779_(VertexFormat.Mode.TRIANGLES, FORMAT);
                building = true;
                float[] data = this.data;
                for (int quad = 0; quad < inputVertices / 4; quad++) for (int index : TRIANGLE) {
                    // o is quad × 44 + corner × 11; the four floats at byte offsets 0, 4, 8 and 12
                    // of the generic color element receive red, face width, face height and shade.
                    int o = quad * 44 + index * 11; builder.m_5483_(data[o], data[o + 1], data[o + 2]); builder.m_5832_(0, data[o + 5]); builder.m_5832_(4, data[o + 8]); builder.m_5832_(8, data[o + 9]); builder.m_5832_(12, data[o + 10]); builder.m_5751_(); builder.m_7421_(data[o + 3], data[o + 4]).m_5752_();
                }
                // handedToUpload is set just before the upload call, so once the rendered buffer
                // has been passed there the finally no longer releases it.
                BufferBuilder.RenderedBuffer rendered = builder.m_231175_(); building = false; boolean handedToUpload = false;
                try { if (gpu == null) gpu = new VertexBuffer(VertexBuffer.Usage.DYNAMIC); gpu.m_85921_(); handedToUpload = true; gpu.m_231221_(rendered); uploaded = true; }
                finally { if (!handedToUpload) rendered.m_231200_(); }
            } catch (RuntimeException failure) {
                // An open build is ended and its result released so the shared Tesselator builder
                // is not left mid-build.
                try { if (building) builder.m_231175_().m_231200_(); }
                finally { closeGpu(); }
                throw failure;
            }
        }
        /**
         * Each quad becomes six indices; trailing vertices short of a full quad are dropped, so 10
         * vertices give 12.
         */
        private int size() { return inputVertices / 4 * 6; }
        /**
         * Zeroes the count and the latched attributes, sets the color back to white and marks the
         * data for re-upload; the array and the GPU buffer are kept.
         */
        private void reset() { inputVertices = 0; uploaded = false; shade = fy = fx = v = u = z = y = x = 0; r = g = b = 1; }
        @Override public VertexConsumer m_5483_(double x, double y, double z) { this.x = (float) x; this.y = (float) y; this.z = (float) z; return this; }
        @Override public VertexConsumer m_7421_(float u, float v) { this.u = u; this.v = v; return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { this.r = r / 255F; this.g = g / 255F; this.b = b / 255F; return this; }
        /**
         * Overlay and light values are accepted and discarded.
         */
        @Override public VertexConsumer m_7122_(int u, int v) { return this; } @Override public VertexConsumer m_7120_(int u, int v) { return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { this.fx = x; this.fy = y; this.shade = z; return this; }
        @Override public void m_7404_(int r, int g, int b, int a) { m_6122_(r, g, b, a); } @Override public void m_141991_() { r = g = b = 1; }
        @Override public void m_5752_() {
            // After 8192 committed vertices, the next commit throws the shared overflow.
            if (inputVertices >= MAX_CAPTURE_VERTICES) throw CaptureOverflow.INSTANCE;
            // Storage doubles from 128 vertices as needed, capped at the 8192-vertex size;
            // committing vertex 128 grows it from 1408 to 2816 floats.
            int o = inputVertices * 11; if (o + 11 > data.length) data = Arrays.copyOf(data, Math.min(MAX_CAPTURE_VERTICES * 11, data.length * 2));
            data[o] = x; data[o + 1] = y; data[o + 2] = z; data[o + 3] = u; data[o + 4] = v; data[o + 5] = r; data[o + 6] = g; data[o + 7] = b;
            data[o + 8] = fx; data[o + 9] = fy; data[o + 10] = shade; inputVertices++;
        }
    }

    /**
     * On each shader registration the old shader is dropped and the pool cleared before the new
     * instance is registered with FORMAT; if loading fails, the shader stays null and both submit
     * methods return false.
     */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD) public static final class Shaders { @SubscribeEvent public static void register(RegisterShadersEvent event) { shader = null; clearPool(); try { event.registerShader(new ShaderInstance(event.getResourceProvider(), id("statue_phase2"), FORMAT), s -> shader = s); } catch (IOException failure) { LogUtils.getLogger().warn("Statue phase-two shader unavailable; authored glow fallback", failure); } } }
}
