/*
 * Draws a recruit circle on the client for each combat instance, driven by
 * PacketAxisCombat.Received messages. receive creates, updates or ends a Visual in a static map
 * keyed by instance id. tick removes expired visuals, plays a particle and sound burst once each
 * spawned entity shows up on the client, and emits a particle ring when the circle shader is
 * absent. render draws a terrain-hugging mesh per visual with that shader. The map belongs to one
 * client level: every handler first calls ensureLevel, and logout clears it.
 */
package com.renvivel.goeticlegacy.client.axis.recruit;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.network.axis.PacketAxisCombat;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class AxisRecruitCircleRenderer {
    /**
     * Ticks between a non-tracking-lost End and removal; render divides the remaining time by this
     * for opacity, e.g. endTick 110 at frameTick 105 gives 5 / 10 = 0.5.
     */
    private static final int FADE_TICKS = 10;
    /**
     * Subtracted from the first batch tick to give the shader's StartTick, e.g. batchTicks[0] =
     * 200 gives 186.
     */
    private static final int FIRST_BATCH_TICK = 14;
    /**
     * Cells per side of the ground mesh; with half 3.25 each cell is 6.5 / 12 ≈ 0.54 blocks, so up
     * to 144 cells and 864 vertices per visual.
     */
    private static final int GROUND_GRID = 12;
    private static final ResourceLocation MASK = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/effect/axis/axis_summon_array_mask.png");
    private static final ResourceLocation RUNES = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "textures/effect/axis/axis_summon_runes.png");
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(0.95F, 0.58F, 0.12F), 1.0F);
    private static final DustParticleOptions PURPLE = new DustParticleOptions(new Vector3f(0.48F, 0.16F, 0.72F), 0.85F);
    /**
     * Shared by all four handlers; emptied by ensureLevel on a level change and by logout.
     */
    private static final Map<UUID, Visual> VISUALS = new HashMap<>();
    /**
     * Compared by identity in ensureLevel to detect that the client switched levels.
     */
    private static ClientLevel ownerLevel;

    private AxisRecruitCircleRenderer() {
    }

    @SubscribeEvent
    public static void receive(PacketAxisCombat.Received event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        AxisCombatData.Header header = event.message.header();
        AxisCombatData.Body body = event.message.body();
        // Drops messages when there is no level, when the header's dimension differs from the
        // current level's, or when the body is none of the three recruit kinds; && binds tighter
        // than ||, so the three instanceof tests form one clause.
        if (level == null
                || !level.m_46472_().m_135782_().equals(header.dimension())
                || !(body instanceof AxisCombatData.RecruitPlan)
                && !(body instanceof AxisCombatData.RecruitSpawn)
                && !(body instanceof AxisCombatData.End) ) {
            return;
        }
        // Runs before the lookup so entries left from a previous level can never match this
        // message.
        ensureLevel(level);
        Visual visual = VISUALS.get(header.instanceId());
        // TRACKING_LOST removes the visual at once, while any other reason starts the fade by
        // setting endTick; an End for an unknown id is ignored.
        if (body instanceof AxisCombatData.End end) {
            if (visual == null) return;
            if (end.reason() == AxisCombatData.Reason.TRACKING_LOST) {
                VISUALS.remove(header.instanceId());
            } else {
                visual.endTick = level.m_46467_() + FADE_TICKS;
            }
            return;
        }
        if (visual == null) {
            // A Visual is created only from a RecruitPlan, because the plan supplies the center
            // and batch ticks; a RecruitSpawn that arrives first is dropped.
            if (!(body instanceof AxisCombatData.RecruitPlan plan)) return;
            visual = new Visual(header.seed(), plan);
            VISUALS.put(header.instanceId(), visual);
        }
        // Skip events already applied, unless this is a full snapshot
        if (!header.snapshot() && header.eventIndex() <= visual.lastEvent) {
            return;
        }
        // Math.max keeps lastEvent from moving back when an older snapshot is reapplied, e.g.
        // lastEvent 7 with snapshot index 5 stays 7.
        visual.lastEvent = Math.max(visual.lastEvent, header.eventIndex());
        if (body instanceof AxisCombatData.RecruitPlan plan) {
            // The whole plan is replaced, so a snapshot can refresh center and batch ticks.
            visual.plan = plan;
        }
        if (body instanceof AxisCombatData.RecruitSpawn spawn) {
            // Each spawned entity gets 20 ticks to appear on the client; after that its entry is
            // discarded with no effect.
            long deadline = level.m_46467_() + 20;
            for (AxisCombatData.EntityRef ref : spawn.entities()) {
                visual.pending.add(new Pending(ref, spawn.batch(), deadline));
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.m_91104_()) return;
        ensureLevel(level);
        long now = level.m_46467_();
        var visuals = VISUALS.values().iterator();
        while (visuals.hasNext()) {
            Visual visual = visuals.next();
            // A visual is removed when its fade has finished or 40 ticks after batch tick index 2,
            // which requires batchTicks to hold at least three entries; e.g. batchTicks [200, 220,
            // 240] removes it once the count passes 280.
            if (visual.endTick > 0 && now > visual.endTick || now > visual.plan.batchTicks().get(2) + 40) {
                visuals.remove();
                continue;
            }
            // Wait for spawned entities to arrive on the client before playing their effect
            Iterator<Pending> pendingIterator = visual.pending.iterator();
            while (pendingIterator.hasNext()) {
                Pending pending = pendingIterator.next();
                // The entity is looked up by network id, then its UUID is checked, so a different
                // entity holding the same id does not trigger the effect.
                Entity entity = level.m_6815_(pending.ref.entityId());
                if (entity != null && entity.m_20148_().equals(pending.ref.entityUUID())) {
                    confirmedSpawn(level, entity.m_20182_(), pending.batch);
                    pendingIterator.remove();
                } else if (now > pending.deadline) {
                    pendingIterator.remove();
                }
            }
            // Particles stand in for the shader only on even ticks, halving their count; radius
            // 3.25 matches the mesh half-width used in render.
            if (ModShaders.getAxisRecruitCircleShader() == null && (now & 1L) == 0L) {
                fallbackCircle(level, visual.plan.center(), 3.25, now);
            }
        }
    }

    /**
     * Runs at the AFTER_LEVEL stage and returns early when there is nothing to draw.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || VISUALS.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        var shader = ModShaders.getAxisRecruitCircleShader();
        if (level == null || shader == null) return;
        ensureLevel(level);
        Vec3 camera = event.getCamera().m_90583_();
        // Copies of the global matrices are restored in finally, so later renderers see the
        // original state even if drawing throws.
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        Matrix4f savedView = new Matrix4f(RenderSystem.getModelViewMatrix());
        try {
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            // The view matrix holds only pitch and yaw plus 180; translation comes from groundMesh
            // subtracting the camera position from each vertex.
            RenderSystem.getModelViewMatrix().set(new Matrix4f()
                    .rotate(Axis.f_252529_.m_252977_(event.getCamera().m_90589_()))
                    .rotate(Axis.f_252436_.m_252977_(event.getCamera().m_90590_() + 180.0F)));
            RenderSystem.enableDepthTest();
            // Depth test stays on so terrain hides the circle, but depth writes are off so the
            // translucent quad does not block what is drawn after it; culling is off so winding
            // order does not matter.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA,
                    GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
            RenderSystem.setShader(() -> shader);
            bindSampler(minecraft, shader, "MaskSampler", MASK);
            bindSampler(minecraft, shader, "RuneSampler", RUNES);
            // Adding the partial tick gives the shader a smooth time between ticks.
            double frameTick = level.m_46467_() + (double) event.getPartialTick();
            var buffer = Tesselator.m_85913_().m_85915_();
            for (Visual visual : VISUALS.values()) {
                AxisCombatData.RecruitPlan plan = visual.plan;
                // Visuals farther than 96 blocks are skipped; the squared distance is compared
                // against 9216.
                if (plan.center().m_82557_(camera) > 96.0 * 96.0) continue;
                // Fade falls from 1 to 0 over the last FADE_TICKS and clamps at 0 once endTick is
                // passed; a visual that has not ended draws at full opacity.
                float fade = visual.endTick > 0 ? clamp((float) ((visual.endTick - frameTick) / FADE_TICKS)) : 1.0F;
                set1(shader, "EffectTime", (float) frameTick);
                set1(shader, "StartTick", plan.batchTicks().get(0) - FIRST_BATCH_TICK);
                set1(shader, "Opacity", fade);
                double half = 3.25;
                // The buffer is begun and uploaded per visual, so each draw uses the uniforms set
                // just above.
                buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85817_);
                groundMesh(buffer, level, plan.center(), camera, half);
                BufferUploader.m_231202_(buffer.m_231175_());
            }
            shader.m_173362_();
        } finally {
            RenderSystem.getProjectionMatrix().set(savedProjection);
            RenderSystem.getModelViewMatrix().set(savedView);
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            RenderSystem.defaultBlendFunc();
        }
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing ownerLevel makes the next handler call adopt whatever level exists then.
        VISUALS.clear();
        ownerLevel = null;
    }

    /**
     * Emits 18 dust particles in a ring around the entity, rotated by 0.31 rad per batch so
     * batches differ, plus one centered particle and a sound whose pitch rises 0.12 per batch,
     * e.g. batch 2 gives 0.96.
     */
    private static void confirmedSpawn(ClientLevel level, Vec3 position, int batch) {
        for (int i = 0; i < 18; i++) {
            double angle = Math.PI * 2.0 * i / 18.0 + batch * 0.31;
            // Radius cycles 0.35, 0.48, 0.61 as i goes through 0, 1, 2.
            double radius = 0.35 + (i % 3) * 0.13;
            level.m_7106_(i % 4 == 0 ? GOLD : PURPLE,
                    position.f_82479_ + Math.cos(angle) * radius, position.f_82480_ + 0.08, position.f_82481_ + Math.sin(angle) * radius,
                    Math.cos(angle) * 0.025, 0.05 + (i % 5) * 0.012, Math.sin(angle) * 0.025);
        }
        level.m_7106_(ParticleTypes.f_123789_, position.f_82479_, position.f_82480_ + 0.4, position.f_82481_, 0.0, 0.04, 0.0);
        level.m_7785_(position.f_82479_, position.f_82480_, position.f_82481_, SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.45F, 0.72F + batch * 0.12F, false);
    }

    /**
     * Places 24 dust particles on the circle edge; the ring turns 0.012 rad per tick, so about
     * 0.024 rad between the even-tick calls made from tick.
     */
    private static void fallbackCircle(ClientLevel level, Vec3 center, double radius, long now) {
        for (int i = 0; i < 24; i++) {
            double angle = Math.PI * 2.0 * i / 24.0 + now * 0.012;
            level.m_7106_(i % 3 == 0 ? GOLD : PURPLE,
                    center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ + 0.04, center.f_82481_ + Math.sin(angle) * radius,
                    0.0, 0.004, 0.0);
        }
    }

    private static void bindSampler(Minecraft minecraft, ShaderInstance shader,
                                    String name, ResourceLocation texture) {
        minecraft.m_91097_().m_174784_(texture);
        // The sampler name must match one the shader declares; render binds the mask and rune
        // textures this way before drawing.
        shader.m_173350_(name, minecraft.m_91097_().m_118506_(texture).m_117963_());
    }

    private static void vertex(BufferBuilder buffer, double x, double y, double z, float u, float v) {
        // Writes position then UV; this order must match the vertex format begun in render.
        buffer.m_5483_(x, y, z).m_7421_(u, v).m_5752_();
    }

    /**
     * Splits the square of side 2 * half into GROUND_GRID by GROUND_GRID cells, gives each corner
     * its own ground height, and emits two triangles per cell, (00, 10, 11) and (00, 11, 01).
     */
    private static void groundMesh(BufferBuilder buffer, ClientLevel level, Vec3 center, Vec3 camera, double half) {
        double step = (half * 2.0) / GROUND_GRID;
        for (int zIndex = 0; zIndex < GROUND_GRID; zIndex++) {
            for (int xIndex = 0; xIndex < GROUND_GRID; xIndex++) {
                double x0 = center.f_82479_ - half + xIndex * step;
                double x1 = x0 + step;
                double z0 = center.f_82481_ - half + zIndex * step;
                double z1 = z0 + step;
                double y00 = groundY(level, x0, z0, center.f_82480_);
                double y10 = groundY(level, x1, z0, center.f_82480_);
                double y11 = groundY(level, x1, z1, center.f_82480_);
                double y01 = groundY(level, x0, z1, center.f_82480_);
                // A NaN corner means no ground was found within the scan, so the whole cell is
                // left out.
                if (!Double.isFinite(y00) || !Double.isFinite(y10) || !Double.isFinite(y11) || !Double.isFinite(y01)) {
                    continue;
                }
                double minY = Math.min(Math.min(y00, y10), Math.min(y11, y01));
                double maxY = Math.max(Math.max(y00, y10), Math.max(y11, y01));
                // Skip cells spanning too steep a height difference
                if (maxY - minY > 1.25) continue;
                // UVs run 0 to 1 across the whole square, so the textures map once over the circle
                // area regardless of which cells are skipped.
                float u0 = xIndex / (float) GROUND_GRID;
                float u1 = (xIndex + 1) / (float) GROUND_GRID;
                float v0 = zIndex / (float) GROUND_GRID;
                float v1 = (zIndex + 1) / (float) GROUND_GRID;
                // Positions are camera-relative, which pairs with the translation-free view matrix
                // set in render.
                vertex(buffer, x0 - camera.f_82479_, y00 - camera.f_82480_, z0 - camera.f_82481_, u0, v0);
                vertex(buffer, x1 - camera.f_82479_, y10 - camera.f_82480_, z0 - camera.f_82481_, u1, v0);
                vertex(buffer, x1 - camera.f_82479_, y11 - camera.f_82480_, z1 - camera.f_82481_, u1, v1);
                vertex(buffer, x0 - camera.f_82479_, y00 - camera.f_82480_, z0 - camera.f_82481_, u0, v0);
                vertex(buffer, x1 - camera.f_82479_, y11 - camera.f_82480_, z1 - camera.f_82481_, u1, v1);
                vertex(buffer, x0 - camera.f_82479_, y01 - camera.f_82480_, z1 - camera.f_82481_, u0, v1);
            }
        }
    }

    // Scans downward from just above the reference height for the first solid, fluid-free surface
    private static double groundY(ClientLevel level, double x, double z, double referenceY) {
        // Starts two blocks above the floor of the reference height, e.g. referenceY 64.7 starts
        // at 66.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                (int) Math.floor(x),
                (int) Math.floor(referenceY) + 2,
                (int) Math.floor(z));
        // Checks at most 12 blocks, e.g. 66 down to 55, and stops early at the level's lower limit
        // from m_141937_.
        for (int i = 0; i < 12 && pos.m_123342_() >= level.m_141937_(); i++) {
            VoxelShape shape = level.m_8055_(pos).m_60812_(level, pos);
            if (!shape.m_83281_() && level.m_6425_(pos).m_76178_()) {
                // Returns the block's y plus the top of its collision shape plus 0.012, which
                // lifts the mesh just above the surface, e.g. a shape topping at 0.5 in block 63
                // gives 63.512.
                return pos.m_123342_() + shape.m_83297_(Direction.Axis.Y) + 0.012;
            }
            pos.m_122173_(Direction.DOWN);
        }
        return Double.NaN;
    }

    private static float clamp(float value) {
        // Keeps opacity in [0, 1]; a negative fade after endTick becomes 0.
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    private static void set1(ShaderInstance shader, String name, float value) {
        // Uniforms the shader does not declare are skipped rather than failing.
        if (shader.m_173356_(name) != null) shader.m_173356_(name).m_5985_(value);
    }

    private static void ensureLevel(ClientLevel level) {
        // Any level change drops every visual, since their positions and entity ids belong to the
        // old level.
        if (ownerLevel != level) {
            VISUALS.clear();
            ownerLevel = level;
        }
    }

    private static final class Visual {
        /**
         * Taken from the header when the visual is created.
         */
        final long seed;
        final List<Pending> pending = new ArrayList<>();
        AxisCombatData.RecruitPlan plan;
        /**
         * Highest event index applied so far; receive skips non-snapshot messages at or below it.
         */
        long lastEvent;
        /**
         * Zero means no End has been received; otherwise it is the count at which the fade reaches
         * zero and tick removes the visual.
         */
        long endTick;

        Visual(long seed, AxisCombatData.RecruitPlan plan) {
            this.seed = seed;
            this.plan = plan;
        }
    }

    /**
     * One spawned entity awaiting client arrival, with its batch for the effect and the count
     * after which it is dropped.
     */
    private record Pending(AxisCombatData.EntityRef ref, int batch, long deadline) {
    }
}
