/*
 * Draws the night cube sacrifice visuals at each tracked altar once translucent blocks have been
 * rendered. Each frame, render first picks one nearby owned altar whose sacrifice still has
 * distortion and warps the scene from a framebuffer snapshot. Then, for each valid altar within 64
 * blocks and in view, it draws the cube (as a shader-drawn box or an item model), the orbiting
 * offering and its fragments. It also records an optical frame whenever the age falls in a glare
 * or ray window. The optical frames of all altars are drawn last, in one rift surface batch, and
 * item geometry is queued in a shared buffer source that is flushed before each raw GL pass.
 */
package com.renvivel.goeticlegacy.client.visual.nightcube;

import com.Polarice3.Goety.common.blocks.entities.DarkAltarBlockEntity;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.megastructure.MirrorReflectionRenderer;
import com.renvivel.goeticlegacy.client.prefab.visual.RetractShardRenderer;
import com.renvivel.goeticlegacy.client.render.DepthBufferCompatibility;
import com.renvivel.goeticlegacy.client.visual.galeswake.GalesWakeUltimateImpact;
import com.renvivel.goeticlegacy.client.visual.galeswake.rift.RiftMainRenderer;
import com.renvivel.goeticlegacy.client.visual.nightcube.NightCubeSacrificeVisuals.Instance;
import com.renvivel.goeticlegacy.client.visual.projectile.EffectRenderState;
import com.renvivel.goeticlegacy.client.visual.runtime.OrbChargeItemPass;
import com.renvivel.goeticlegacy.client.visual.sage.SageDeathVisuals;
import com.renvivel.goeticlegacy.client.visual.sage.SageFinaleRays;
import com.renvivel.goeticlegacy.client.visual.shared.WorldGlowMote;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Listens on the client event bus, so render receives every level stage event and filters the
 * stage itself.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class NightCubeSacrificeWorldRenderer {
    /**
     * Buffer source used only by this class for item and fragment-cube geometry. Flushing it is
     * what issues the queued draws, which is why every pass flushes before switching to direct GL
     * drawing.
     */
    private static final MultiBufferSource.BufferSource BUFFERS = createBuffers();
    /**
     * Fragment allowance for the whole frame: each altar gets what the altars before it left, and
     * offering further caps its own share at 272.
     */
    private static final int FRAME_FRAGMENT_LIMIT = 1024;
    /**
     * Color-and-depth copy of the main target for distort; created lazily, resized to follow the
     * main target and released by clearCapture.
     */
    private static TextureTarget snapshot;

    /**
     * Corners of a cube with half-extent 0.8: index bit 2 selects x, bit 1 selects y and bit 0
     * selects z, so index 5 is (0.8, -0.8, 0.8).
     */
    private static final float[][] CORNERS = {
            {-.8f, -.8f, -.8f}, {-.8f, -.8f, .8f}, {-.8f, .8f, -.8f}, {-.8f, .8f, .8f},
            {.8f, -.8f, -.8f}, {.8f, -.8f, .8f}, {.8f, .8f, -.8f}, {.8f, .8f, .8f}};
    /**
     * Six quads of four corner indices, in face order -X, +X, -Y, +Y, -Z, +Z; offering derives
     * each face's shade and normal from this order, so reordering faces would mislight fragment
     * cubes.
     */
    private static final int[] FACES = {
            0, 1, 3, 2, 4, 6, 7, 5, 0, 4, 5, 1, 2, 3, 7, 6,
            0, 2, 6, 4, 1, 5, 7, 3};

    private NightCubeSacrificeWorldRenderer() {
    }

    /**
     * Builds a buffer source with a dedicated builder for each of seven render types and a
     * 65536-byte fallback builder for any other type.
     */
    private static MultiBufferSource.BufferSource createBuffers() {
        Map<RenderType, BufferBuilder> fixed = new LinkedHashMap<>();
        for (RenderType type : new RenderType[]{
                RenderType.m_110481_(), RenderType.m_110484_(), RenderType.m_110490_(),
                RenderType.m_110493_(), RenderType.m_110487_(), RenderType.m_110496_(),
                RenderType.m_110499_()}) {
            fixed.put(type, new BufferBuilder(type.m_110507_()));
        }
        return MultiBufferSource.m_109900_(fixed, new BufferBuilder(65536));
    }

    /**
     * Returns a new stack holding only the event's view matrix, so each altar or fragment starts
     * from camera space with no transforms left over from earlier draws. The normal matrix is the
     * inverse transpose of the view's 3x3 part, which keeps normals correct under that view.
     */
    private static PoseStack worldPose(RenderLevelStageEvent event) {
        PoseStack pose = new PoseStack();
        Matrix4f view = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
        pose.m_252931_(view);
        pose.m_85850_().m_252943_().set(new Matrix3f(view).invert().transpose());
        return pose;
    }

    /**
     * Releases the snapshot and nulls the field, so the next distort call creates one at the
     * current size; with no snapshot this does nothing.
     */
    static void clearCapture() {
        if (snapshot != null) {
            snapshot.m_83930_();
            snapshot = null;
        }
    }

    /**
     * Acts only after translucent blocks and never while a mirror reflection is being captured. It
     * also waits until the relic shader exists, because detailed uses that shader without checking
     * it.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || MirrorReflectionRenderer.isCapturing() || NightCubeSacrificeShaders.relic == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || NightCubeSacrificeVisuals.instances().isEmpty()) return;
        Vec3 camera = event.getCamera().m_90583_();
        long now = mc.f_91073_.m_46467_();
        float partial = event.getPartialTick();
        try (EffectRenderState state = new EffectRenderState()) {
            // One distortion source per frame: the instance nearest the camera, by squared
            // distance, whose altar this visual owns and whose distortion at the current age is
            // above zero.
            Instance distortion = null;
            double least = Double.MAX_VALUE;
            for (Instance s : NightCubeSacrificeVisuals.instances()) {
                if (!(mc.f_91073_.m_7702_(s.altar) instanceof DarkAltarBlockEntity altar)
                        || !NightCubeSacrificeVisuals.ownsAltar(altar)) continue;
                double distance = camera.m_82557_(s.altar.m_252807_());
                if (distance < least && NightCubeSacrificeAnimation.distortion(s.age(now, partial)) > 0F) {
                    distortion = s;
                    least = distance;
                }
            }
            // least still holds the chosen instance's squared distance here, which distort turns
            // into a fade with range.
            if (distortion != null) distort(event, distortion, camera, now, partial, least);
            // Sets the frame's projection before the shader draws made in detailed.
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            int fragmentBudget = FRAME_FRAGMENT_LIMIT;
            List<OpticalFrame> opticalFrames = new ArrayList<>();
            for (Instance s : NightCubeSacrificeVisuals.instances()) {
                // This pass filters with validCarrier rather than ownsAltar, so which altars draw
                // a cube is decided separately from which can distort.
                if (!(mc.f_91073_.m_7702_(s.altar) instanceof DarkAltarBlockEntity altar)
                        || !NightCubeSacrificeVisuals.validCarrier(altar)) continue;
                float age = s.age(now, partial);
                NightCubeSacrificeAnimation.Pose pose = NightCubeSacrificeAnimation.pose(age);
                // Skips altars farther than 64 blocks (squared 4096) and altars whose block box,
                // grown by 3 on every side, lies outside the frustum.
                if (camera.m_82557_(s.altar.m_252807_()) > 64D * 64D
                        || !event.getFrustum().m_113029_(new AABB(s.altar).m_82400_(3D))) continue;
                PoseStack ps = worldPose(event);
                // The cube floats at the block's horizontal center, at the height the animation
                // pose gives for this age.
                Vec3 center = new Vec3(
                        s.altar.m_123341_() + .5D,
                        s.altar.m_123342_() + pose.y(),
                        s.altar.m_123343_() + .5D);
                ps.m_85837_(center.f_82479_ - camera.f_82479_, center.f_82480_ - camera.f_82480_,
                        center.f_82481_ - camera.f_82481_);
                // Item light is sampled from the block above the altar.
                int light = LevelRenderer.m_109541_(mc.f_91073_, s.altar.m_7494_());
                // Past age 270 a non-detailed pose draws no cube at all.
                if (pose.detailed()) detailed(ps, pose.scale(), s, age, now, partial);
                else if (age < 270F) {
                    ps.m_85836_();
                    ps.m_252781_(Axis.f_252436_.m_252977_(s.initialYaw + pose.rotationTicks() * 3F));
                    ps.m_85841_(pose.scale(), pose.scale(), pose.scale());
                    // This Y offset comes after the scale, so it shrinks and grows with the cube.
                    ps.m_252880_(0, -0.058499992F, 0);
                    mc.m_91291_().m_269128_(s.cube, ItemDisplayContext.GROUND, light,
                            OverlayTexture.f_118083_, ps, BUFFERS, mc.f_91073_, s.altar.hashCode());
                    ps.m_85849_();
                }
                // offering returns how many fragments passed visibility, and that count is taken
                // from the shared budget; from 1024, a first altar that submits 272 leaves 752 for
                // the next.
                fragmentBudget -= offering(event, s, camera, age, light, fragmentBudget);
                // Flushes each altar's item geometry before the next altar begins.
                BUFFERS.m_109911_();
                // Optical frames are only collected here and drawn after the loop, so every
                // altar's glare shares one batch.
                if (hasOptics(age)) opticalFrames.add(new OpticalFrame(age, center));
            }
            BUFFERS.m_109911_();
            if (!opticalFrames.isEmpty()) optics(event, camera, opticalFrames);
        }
    }

    /**
     * Draws the cube as a bare box whose surface comes entirely from the relic shader. It sets the
     * global model-view for the draw and resets it to identity afterward.
     */
    private static void detailed(
            PoseStack pose, float rest, Instance s, float age, long tick, float partial) {
        // With corners at ±0.8, the box's half-extent is 0.8 × 0.44871795 × rest, about 0.359 when
        // rest is 1.
        float size = 0.44871795F * rest;
        pose.m_85836_();
        pose.m_252781_(NightCubeSacrificeRotation.alignment(
                age, s.start, s.tailStart, tick + partial));
        pose.m_85841_(size, size, size);
        // The camera sits at the origin of view space, so the inverse model-view applied to the
        // origin gives the camera's position in the box's local space, passed to the shader as
        // CameraLocal.
        Matrix4f modelView = new Matrix4f(pose.m_85850_().m_252922_());
        Vector3f cameraLocal = new Matrix4f(modelView).invert().transformPosition(new Vector3f());
        RenderSystem.getModelViewMatrix().set(modelView);
        // Depth test and writes are on so the box occludes like solid geometry; culling is off, so
        // the winding of FACES does not hide any side.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        ShaderInstance shader = NightCubeSacrificeShaders.relic;
        shader.m_173356_("CameraLocal").m_142276_(cameraLocal);
        // EffectTime advances by one unit every 1200 ticks.
        shader.m_173356_("EffectTime").m_5985_((tick + partial) / 1200F);
        shader.m_173356_("RevealProgress").m_5985_(1F);
        RenderSystem.setShader(() -> shader);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        // Emits all 24 FACES entries as six position-only quads.
        for (int index : FACES) {
            float[] corner = CORNERS[index];
            builder.m_5483_(corner[0], corner[1], corner[2]).m_5752_();
        }
        BufferUploader.m_231202_(builder.m_231175_());
        shader.m_173362_();
        RenderSystem.getModelViewMatrix().identity();
        pose.m_85849_();
    }

    /**
     * Draws the offering item while it has not vanished, then its fragments in three passes: kind
     * 0 cubes through the buffer source, a shard pass over indices 32 to 111, and a glow mote pass
     * from 112 up to the limit. Returns the count of fragments that passed visibility.
     */
    private static int offering(
            RenderLevelStageEvent event, Instance s, Vec3 camera, float age, int light, int budget) {
        // From age 164 nothing is drawn and no budget is consumed.
        if (age >= 164F) return 0;
        Minecraft mc = Minecraft.m_91087_();
        // vanish is one minus the animation progress over ages 32 to 38, and it scales the
        // offering; below 0.01 the item is skipped.
        float vanish = 1F - NightCubeSacrificeAnimation.progress(age, 32F, 38F);
        if (vanish > 0.01F) {
            Vec3 point = s.fragments.orbit(age);
            PoseStack pose = worldPose(event);
            pose.m_85837_(point.f_82479_ - camera.f_82479_, point.f_82480_ - camera.f_82480_,
                    point.f_82481_ - camera.f_82481_);
            // Spins at age × 3 before age 16 and at age × 7 afterward, on top of the instance's
            // starting yaw.
            pose.m_252781_(Axis.f_252436_.m_252977_(s.initialYaw + age * (age < 16F ? 3F : 7F)));
            pose.m_85841_(vanish, vanish, vanish);
            mc.m_91291_().m_269128_(s.offering, ItemDisplayContext.GROUND, light,
                    OverlayTexture.f_118083_, pose, BUFFERS, mc.f_91073_, s.pedestal.hashCode());
        }
        BUFFERS.m_109911_();
        int submitted = 0;
        double distance = camera.m_82557_(s.altar.m_252807_());
        // Fragments appear only from age 32, within 32 blocks of the altar center (squared 1024),
        // and while budget remains.
        if (age < 32F || distance > 32D * 32D || !(budget > 0)) return submitted;
        // The particle sprite of the offering's model textures the cubes and the shards.
        TextureAtlasSprite sprite = mc.m_91291_().m_174264_(
                s.offering, mc.f_91073_, null, 0).m_6160_();
        // The per-altar ceiling is 160 + 48 + 64 = 272 indices, or less when the frame budget is
        // lower.
        int limit = Math.min(budget, 160 + 48 + 64);
        VertexConsumer consumer = BUFFERS.m_6299_(RenderType.m_110458_(TextureAtlas.f_118259_));
        // Every visible fragment in range is counted, whatever its kind, but only kind 0 gets cube
        // geometry here.
        for (int fragmentIndex = 0; fragmentIndex < limit; fragmentIndex++) {
            NightCubeSacrificeFragments.Fragment fragment =
                    s.fragments.fragments[fragmentIndex];
            if (!fragmentVisible(fragment, fragmentIndex, age, distance)) continue;
            submitted++;
            if (fragment.kind != 0) continue;
            Vec3 point = fragment.interpolate(event.getPartialTick()).m_82546_(camera);
            PoseStack pose = worldPose(event);
            pose.m_85837_(point.f_82479_, point.f_82480_, point.f_82481_);
            // Tumbles about Y by age × 0.11 plus phase × 6.28, then about X by age × 0.07 plus
            // phase × 3.14, so fragments with different phases face different ways.
            pose.m_252781_(Axis.f_252436_.m_252961_(age * .11F + fragment.phase * 6.28F));
            pose.m_252781_(Axis.f_252529_.m_252961_(age * .07F + fragment.phase * 3.14F));
            // Corners divided by 0.8 become ±1, so scaling by radius (half of size) gives a cube
            // whose edge equals size.
            float radius = fragment.size * .5F;
            // Index mod 16 picks one cell in a 4×4 grid of 4-unit cells over the sprite; index 21
            // gives slot 5, which is column 1 and row 1, covering 4 to 8 on both axes.
            int slot = fragmentIndex % 16;
            float minU = sprite.m_118367_(slot % 4 * 4);
            float maxU = sprite.m_118367_(slot % 4 * 4 + 4);
            float minV = sprite.m_118393_(slot / 4 * 4);
            float maxV = sprite.m_118393_(slot / 4 * 4 + 4);
            // Vertices 0 to 3 of each face take UVs (minU,maxV), (minU,minV), (maxU,minV),
            // (maxU,maxV), and every vertex uses full-bright light 0xF000F0.
            for (int face = 0; face < 6; face++)
                for (int vertex = 0; vertex < 4; vertex++) {
                    float[] corner = CORNERS[FACES[face * 4 + vertex]];
                    // Fixed face shading: top 255, bottom 170, X faces 215, Z faces 235.
                    int shade = face == 3 ? 255 : face == 2 ? 170 :
                            face < 2 ? 215 : 235;
                    // Normals follow the FACES order: faces 0 and 1 point along X, 2 and 3 along
                    // Y, 4 and 5 along Z.
                    float normalX = face == 0 ? -1F : face == 1 ? 1F : 0F;
                    float normalY = face == 2 ? -1F : face == 3 ? 1F : 0F;
                    float normalZ = face == 4 ? -1F : face == 5 ? 1F : 0F;
                    consumer.m_252986_(pose.m_85850_().m_252922_(),
                                    corner[0] / .8F * radius,
                                    corner[1] / .8F * radius,
                                    corner[2] / .8F * radius)
                            .m_6122_(shade, shade, shade, 255)
                            .m_7421_(vertex < 2 ? minU : maxU, vertex == 0 || vertex == 3 ?
                                    maxV : minV)
                            .m_86008_(OverlayTexture.f_118083_)
                            .m_85969_(0xF000F0)
                            .m_252939_(pose.m_85850_().m_252943_(),
                                    normalX, normalY, normalZ)
                            .m_5752_();
                }
        }
        // Flushes the fragment cubes so they are drawn before the raw shard and mote passes.
        BUFFERS.m_109911_();
        try (EffectRenderState ignored = new EffectRenderState()) {
            RenderSystem.getModelViewMatrix().set(event.getPoseStack().m_85850_().m_252922_());
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            RenderSystem.enableDepthTest();
            // Depth is tested but not written, so the blended shards and motes cannot hide one
            // another.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
            // With no shard shader, the shard pass is skipped and only the motes are drawn.
            ShaderInstance shard = ModShaders.getPrefabRetractShardShader();
            BufferBuilder builder = Tesselator.m_85913_().m_85915_();
            if (shard != null) {
                RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);
                RenderSystem.setShader(() -> shard);
                // The shard shader receives the raw age, whereas the relic shader receives ticks
                // divided by 1200.
                shard.m_173356_("EffectTime").m_5985_(age);
                shard.m_173356_("MaterialTint").m_5985_(1F);
                try {
                    builder.m_166779_(VertexFormat.Mode.TRIANGLES,
                            DefaultVertexFormat.f_85819_);
                    // Shards use indices 32 to 111; if limit is 32 or lower, this pass draws
                    // nothing.
                    for (int fragmentIndex = 32; fragmentIndex < Math.min(limit, 112); fragmentIndex++) {
                        NightCubeSacrificeFragments.Fragment fragment =
                                s.fragments.fragments[fragmentIndex];
                        if (fragmentVisible(fragment, fragmentIndex, age, distance))
                            RetractShardRenderer.submit(
                                    builder, fragment.interpolate(event.getPartialTick()), camera,
                                    event.getCamera().m_252775_(), event.getCamera().m_253028_(),
                                    sprite, fragment.size, age * .24F + fragment.phase * 6.28F,
                                    1F, fragment.phase);
                    }
                    BufferUploader.m_231202_(builder.m_231175_());
                    shard.m_173362_();
                } finally {
                    // Sets MaterialTint back to 0 even when building fails, so later users of this
                    // shader do not inherit the tint of 1.
                    shard.m_173356_("MaterialTint").m_5985_(0F);
                }
            }
            RenderSystem.setShader(GameRenderer::m_172811_);
            // Motes blend additively, source alpha into destination, so overlapping motes
            // brighten.
            RenderSystem.blendFunc(
                    GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE);
            // The shared builder is begun again here; the shard batch, if any, was already ended
            // above.
            builder.m_166779_(
                    VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
            for (int fragmentIndex = 112; fragmentIndex < limit; fragmentIndex++) {
                NightCubeSacrificeFragments.Fragment fragment =
                        s.fragments.fragments[fragmentIndex];
                if (fragmentVisible(fragment, fragmentIndex, age, distance))
                    WorldGlowMote.submit(
                            builder, fragment.interpolate(event.getPartialTick()), camera,
                            fragment.size, 0xB9FFF0);
            }
            BufferUploader.m_231202_(builder.m_231175_());
        }
        return submitted;
    }

    /**
     * Hides swallowed fragments and fragments of a non-zero kind until their release age, then
     * thins them with distance. Kind 2 keeps every 4th index beyond 24 blocks and every 2nd beyond
     * 12; kind 1 keeps every 2nd beyond 24. At 20 blocks (squared 400 > 144), a kind 2 fragment
     * shows only on even indices.
     */
    private static boolean fragmentVisible(
            NightCubeSacrificeFragments.Fragment fragment, int index, float age, double distance) {
        if (fragment.swallowed || fragment.kind != 0 && age < fragment.release) return false;
        int stride = fragment.kind == 2 ? (distance > 24D * 24D ? 4 : distance > 12D * 12D ? 2 : 1)
                : fragment.kind == 1 && distance > 24D * 24D ? 2 : 1;
        return index % stride == 0;
    }

    /**
     * Age and cube center saved during the altar loop, so optics can draw all altars later in one
     * batch.
     */
    private record OpticalFrame(float age, Vec3 center) {
    }

    /**
     * Optics run for ages in [109, 176), covering intake and the first glare, and in [261.2, 280)
     * for the finale rays and second glare.
     */
    private static boolean hasOptics(float age) {
        return age >= 77F + 32F && age < 140F + 36F
                || age >= 215F + 46.2F && age < 220F + 60F;
    }

    /**
     * Draws intake particles, finale rays and transition glare for each recorded frame inside one
     * rift surface batch on the main target; the batch's noise and crack textures are not used
     * here.
     */
    private static void optics(
            RenderLevelStageEvent event, Vec3 camera, List<OpticalFrame> frames) {
        Minecraft mc = Minecraft.m_91087_();
        RiftMainRenderer.renderSurfaceBatch(mc.m_91385_(), (noiseTexture, crackTexture) ->
                new RiftMainRenderer.BatchPass() {
                    @Override
                    public void bodies(boolean lightMotes) {
                        draw(lightMotes, false);
                    }

                    @Override
                    public void emission(boolean lightMotes) {
                    }

                    @Override
                    public void emission(boolean lightMotes, boolean emissions) {
                        if (emissions) draw(lightMotes, true);
                    }

                    private void draw(boolean lightMotes, boolean emissions) {
                        // Model-view is identity and projection is the frame's, because each
                        // frame's placement is carried in the matrices from worldPose.
                        RenderSystem.getModelViewMatrix().identity();
                        RenderSystem.applyModelViewMatrix();
                        RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
                        for (OpticalFrame frame : frames) {
                            float age = frame.age;
                            Vec3 center = frame.center;
                            // Intake spans ages [109, 164), the first glare [153.56, 176), and the
                            // ray glare runs from 269.56 onward.
                            boolean intake = age >= 77F + 32F && age < 77F + 87F;
                            boolean ovipositor = age >= 140F + 13.56F && age < 140F + 36F;
                            boolean ray = age >= 215F + 54.56F;
                            PoseStack pose = worldPose(event);
                            pose.m_85837_(center.f_82479_ - camera.f_82479_,
                                    center.f_82480_ - camera.f_82480_,
                                    center.f_82481_ - camera.f_82481_);
                            // Shifted so intake particle time starts at 0 at age 109.
                            if (intake) OrbChargeItemPass.renderSacrificeParticles(
                                    pose, age - (77F + 32F), lightMotes, emissions);
                            if (age >= 215F + 46.2F) {
                                // finaleEnvelope is the smoothed rise over ages 261.2 to 269.2
                                // times one minus the smoothed fall over 272.6 to 280.
                                float finaleEnvelope = NightCubeSacrificeAnimation.smooth(
                                        NightCubeSacrificeAnimation.progress(
                                                age, 215F + 46.2F, 215F + 54.2F))
                                        * (1F - NightCubeSacrificeAnimation.smooth(
                                        NightCubeSacrificeAnimation.progress(
                                                age, 215F + 57.4F, 220F + 60F)));
                                // Projection times pose, turned about Y by (age - 260) × 0.019 and
                                // scaled by 0.06 + 0.18 × envelope, so 0.24 at a full envelope.
                                Matrix4f ray2D = new Matrix4f(event.getProjectionMatrix())
                                        .mul(pose.m_85850_().m_252922_())
                                        .rotateY((age - 260F) * 0.019F)
                                        .scale(0.06F + 0.18F * finaleEnvelope);
                                SageFinaleRays.drawWhiteGreen(ray2D, (age - 260F) / 20F, lightMotes, emissions,
                                        finaleEnvelope * 1.8F);
                            }
                            // This skips only the glare; intake particles and finale rays for the
                            // frame have already been drawn.
                            if (!ovipositor && !ray) continue;
                            // The glare anchor is the cube center in view space, pushed along z by
                            // 0.3031 times the pose scale plus 0.04.
                            Vector3f glare = pose.m_85850_().m_252922_()
                                    .transformPosition(new Vector3f());
                            glare.z += 0.3031F * NightCubeSacrificeAnimation
                                    .pose(age).scale() + 0.04F;
                            // Glare phase counts from age 154 or 270; a first glare at age 164
                            // gives (164 - 154) / 20 + 0.022 = 0.522.
                            float start = ovipositor ? 140F + 14F : 215F + 55F;
                            float phase = (age - start) / 20F + 0.022F;
                            float opacity = ovipositor ? 0.39F : 0.145F;
                            SageDeathVisuals.drawTransitionGlare(
                                    glare, event.getProjectionMatrix(),
                                    phase, opacity, ovipositor,
                                    lightMotes, emissions);
                        }
                    }
                });
    }

    /**
     * Copies the main target's color and depth into the snapshot, rebinds the main target, and
     * draws the pressure warp around the altar from that copy. The warp strength fades between 16
     * and 48 blocks of distance.
     */
    private static void distort(
            RenderLevelStageEvent event, Instance s, Vec3 camera,
            long now, float partial, double distanceSq) {
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        // Skips when the pressure effect is unavailable or when the main target is not the bound
        // draw framebuffer, because the copy reads from the main target's framebuffer.
        if (!GalesWakeUltimateImpact.pressureAvailable()
                || GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
                != main.f_83920_) return;
        try (EffectRenderState state = new EffectRenderState()) {
            // Creates the snapshot on first use and resizes it whenever the main target's width or
            // height changes.
            if (snapshot == null)
                snapshot = new TextureTarget(main.f_83915_, main.f_83916_, true, Minecraft.f_91002_);
            else if (snapshot.f_83915_ != main.f_83915_ || snapshot.f_83916_ != main.f_83916_)
                snapshot.m_83941_(main.f_83915_, main.f_83916_, Minecraft.f_91002_);
            // Gives up when the two depth buffers fail the compatibility check, before anything is
            // copied.
            if (!DepthBufferCompatibility.match(main, snapshot)) return;
            GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
            GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, snapshot.f_83920_);
            // Copies color and depth at full size with nearest filtering.
            GL30.glBlitFramebuffer(0, 0, main.f_83915_, main.f_83916_,
                    0, 0, main.f_83915_, main.f_83916_, GL30.GL_COLOR_BUFFER_BIT
                            | GL30.GL_DEPTH_BUFFER_BIT, GL30.GL_NEAREST);
            // Binds the main target again, since the copy left the snapshot bound for drawing.
            main.m_83947_(true);
            // The warp sits at a fixed 1.9085 above the altar block, not at the animated cube
            // height.
            Vec3 center = new Vec3(s.altar.m_123341_() + .5D,
                    s.altar.m_123342_() + 1.9085F, s.altar.m_123343_() + .5D);
            float distortAge = s.age(now, partial);
            // proximity is one minus the progress of the real distance across 16 to 48 blocks.
            float proximity = 1F - NightCubeSacrificeAnimation.progress(
                    (float) Math.sqrt(distanceSq), 16F, 48F);
            GalesWakeUltimateImpact.SceneInput input = new GalesWakeUltimateImpact.SceneInput(
                    snapshot.m_83975_(), snapshot.m_83980_(), main.f_83915_, main.f_83916_,
                    event.getPoseStack().m_85850_().m_252922_(), event.getProjectionMatrix(), camera);
            // Strength is distortion times proximity; the progress term spans ages 32 to 154, and
            // the charge phase argument maps age 93 to (93 - 32) / 122 × 3 = 1.5.
            GalesWakeUltimateImpact.renderWorldPressure(input, center, 1.35F,
                    NightCubeSacrificeAnimation.distortion(distortAge) * proximity,
                    NightCubeSacrificeAnimation.progress(distortAge, 32F, 32F + 122F),
                    (float) GalesWakeUltimateImpact.chargePhase(
                            (distortAge - 32F) / 122F * 3F), 0.018F);
        }
    }
}
