/*
 * Turns Axis combat packets into client-side particles, sounds and floating block models. Each
 * packet is matched to a per-instance VisualState keyed by the header's instance id: plan and
 * state packets are stored, while one-shot impact packets spawn effects at once. The client tick
 * handler expires states and spawns anticipation particles from the stored plans, and the render
 * handler draws fists, stomp panels, the gravity vortex and thrown shards as scaled block models
 * on the same tick clock. All state is dropped on logout or when the client level changes, and
 * other code can look up turrets and gravity plans through two public queries.
 */
package com.renvivel.goeticlegacy.client.axis;

import com.Polarice3.Goety.client.particles.DustCloudParticleOption;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.axis.rift.AxisRiftCameraEffects;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisRiftWaveGeometry;
import com.renvivel.goeticlegacy.network.axis.PacketAxisCombat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registered only on the client distribution, so every handler here is static and reads the
 * current client level itself rather than holding one.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class AxisCombatEffects {
    /**
     * Ticks a gravity sample takes to reach its cluster slot; progress is age divided by this,
     * clamped to 0..1. The receive handler backdates plan samples by a literal 54, so the two
     * values must change together.
     */
    private static final double GRAVITY_FLIGHT_TICKS = 54.0D;
    /**
     * Ticks for the quarter-sine extraction lift to reach full height; by age 7 the lift factor is
     * 1.
     */
    private static final double GRAVITY_LIFT_TICKS = 7.0D;
    /**
     * Peak extraction lift in blocks, faded out by (1 - progress) so it vanishes once the sample
     * arrives.
     */
    private static final double GRAVITY_LIFT_HEIGHT = 0.78D;
    /**
     * The cluster turns 2 degrees per tick, so one full turn of the gravity body takes 180 ticks.
     */
    private static final float GRAVITY_BODY_DEGREES_PER_TICK = 2.0F;
    /**
     * Uniform scale of every vortex block; other code reads it through gravityBlockScale.
     */
    private static final float GRAVITY_BLOCK_SCALE = 0.68F;
    /**
     * Dust palette shared by all particle helpers; SLATE also stands in for block debris when
     * blockBurst finds air under the center.
     */
    private static final DustParticleOptions SLATE = new DustParticleOptions(new Vector3f(0.11F, 0.13F, 0.17F), 1.2F);
    private static final DustParticleOptions AMETHYST =
            new DustParticleOptions(new Vector3f(0.58F, 0.36F, 0.86F), 1.05F);
    private static final DustParticleOptions PALE_CYAN =
            new DustParticleOptions(new Vector3f(0.82F, 0.97F, 1.0F), 0.80F);
    private static final DustParticleOptions GOLD =
            new DustParticleOptions(new Vector3f(0.95F, 0.66F, 0.16F), 0.85F);
    /**
     * Visual state per combat instance id; an entry is created on the first accepted packet and
     * removed by tick expiry, a TRACKING_LOST end, logout or a change of client level.
     */
    private static final Map<UUID, VisualState> ACTIVE = new HashMap<>();
    /**
     * The level the entries in ACTIVE belong to, compared by reference in ensureLevel.
     */
    private static ClientLevel ownerLevel;

    private AxisCombatEffects() {}

    /**
     * Dispatches one received combat message: stored plans feed the tick and render handlers
     * later, while impacts, bursts and waves spawn their particles and sounds right away.
     */
    @SubscribeEvent
    public static void receive(PacketAxisCombat.Received event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Messages for another dimension are dropped before any state is created for them.
        if (level == null || !level.m_46472_().m_135782_()
                .equals(event.message.header().dimension())) return;
        // Must run before ACTIVE is touched, so a message never updates a state left over from a
        // previous level.
        ensureLevel(level);
        AxisCombatData.Header header = event.message.header();
        AxisCombatData.Body body = event.message.body();
        // A state is created even for an End message; the TRACKING_LOST case below removes it
        // again at once.
        VisualState state = ACTIVE.computeIfAbsent(header.instanceId(), ignored -> new VisualState());
        if (body instanceof AxisCombatData.End end
                && end.reason() == AxisCombatData.Reason.TRACKING_LOST) {
            ACTIVE.remove(header.instanceId());
            return;
        }
        // Live events whose index is not above the last one seen are duplicates or arrived out of
        // order and are ignored; snapshots are always applied. Example: with lastEvent 5, a live
        // event 5 is dropped, while a snapshot carrying index 3 is still applied.
        if (!header.snapshot() && header.eventIndex() <= state.lastEvent) return;
        // Math.max keeps lastEvent from going backwards when a snapshot carries an older index.
        state.lastEvent = Math.max(state.lastEvent, header.eventIndex());
        // Refreshed on every accepted message; the tick handler drops a state once this is more
        // than 240 ticks old and no tracked turret holds it.
        state.lastSeenTick = level.m_46467_();
        // Plan and state messages only replace fields here; the particles for them are spawned
        // later by the tick handler or drawn by the render handler.
        if (body instanceof AxisCombatData.RiftPlan plan) {
            state.rift = plan;
        } else if (body instanceof AxisCombatData.RiftState change) {
            state.riftPhase = change.phase();
        } else if (body instanceof AxisCombatData.RiftWave wave
                && !header.snapshot()) {
            // Waves from snapshots are skipped so replayed state does not re-trigger debris or
            // camera effects; a null rift plan makes riftWave return without effect.
            riftWave(level, state.rift, wave);
        } else if (body instanceof AxisCombatData.FistPlan plan) {
            state.fist = plan;
        } else if (body instanceof AxisCombatData.StompPlan plan) {
            state.stomp = plan;
        } else if (body instanceof AxisCombatData.BarrierPlan plan) {
            state.barrier = plan;
        } else if (body instanceof AxisCombatData.BarrierState change) {
            // barrierState records the wall state even before a barrier plan is known.
            barrierState(level, state, change);
        } else if (body instanceof AxisCombatData.FistImpact impact) {
            fistImpact(level, impact);
        } else if (body instanceof AxisCombatData.StompCenter center) {
            stompCenter(level, center);
        } else if (body instanceof AxisCombatData.StompImpact impact) {
            // The stomp plan may still be null here; stompImpact then does nothing.
            stompImpact(level, state.stomp, impact);
        } else if (body instanceof AxisCombatData.BarrierClamp clamp) {
            barrierClamp(level, state.barrier, clamp);
        } else if (body instanceof AxisCombatData.Burst burst) {
            burst(level, burst.center(), burst.radius());
        } else if (body instanceof AxisCombatData.StoneSplit split) {
            stoneSplit(level, split);
        } else if (body instanceof AxisCombatData.TurretBind bind) {
            // Binding replaces the tracked turret reference; isAxisTurret and the expiry check in
            // tick match entities against it.
            state.turret = bind.turret();
            state.turretState = bind.state();
            state.turretExpireAt = bind.expireAt();
        } else if (body instanceof AxisCombatData.TurretStateUpdate update) {
            state.turretState = update.state();
            state.turretExpireAt = update.expireAt();
        } else if (body instanceof AxisCombatData.GravityPlan plan) {
            // A new plan replaces the previous one and resets phase and sphere from it.
            state.gravity = plan;
            state.gravityPhase = plan.phase();
            state.gravitySphere = plan.sphere();
            // Plan samples are given a start 54 ticks in the past, which puts their flight
            // progress at 1 immediately, so they appear already in their cluster slots and show no
            // lift cue.
            mergeGravitySamples(state, plan.visualSamples(),
                    level.m_46467_() - 54L, level, false);
        } else if (body instanceof AxisCombatData.GravityStage stage) {
            // The sphere reference is only overwritten when the stage carries one, so a stage
            // without a sphere keeps the last known reference.
            state.gravityPhase = stage.phase();
            if (stage.sphere() != null) {
                state.gravitySphere = stage.sphere();
            }
            // Stage samples start flying at the stage tick and show a lift cue only for positions
            // not seen before.
            mergeGravitySamples(state, stage.samples(),
                    stage.stageTick(), level, true);
            // Rebuilt after the merge on purpose: passing plan.visualSamples() keeps the merged
            // list, while the stage phase and stage tick become the new phase and phaseSince.
            if (state.gravity != null) {
                AxisCombatData.GravityPlan plan = state.gravity;
                state.gravity = new AxisCombatData.GravityPlan(plan.core(),
                        plan.sphere(), plan.anchor(), plan.radius(), plan.mode(),
                        stage.phase(), stage.stageTick(), plan.thrownTick(),
                        plan.attractEndTick(), plan.seed(), plan.visualSamples());
            }
        } else if (body instanceof AxisCombatData.GravityImpact impact) {
            // Shards are launched from every sample collected so far; the debris spread is 0.30 of
            // the radius, capped at 2.4, so radius 5 gives 1.5 and radius 10 is held at 2.4.
            spawnGravityShards(state, impact);
            blockBurst(level, impact.center(), 64, Math.min(2.4D, impact.radius() * 0.30D));
        } else if (body instanceof AxisCombatData.End) {
            // Any other end reason keeps the state for 8 more ticks, so shards and stored plans
            // can still be drawn before tick removes it.
            state.endTick = level.m_46467_() + 8L;
        }
    }

    /**
     * Per-tick upkeep: expires states and spawns the anticipation particles of stored fist, stomp
     * and barrier plans.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Handles only the END phase, so the work runs once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        // Nothing is expired or animated when there is no level or when m_91104_ reports true.
        if (level == null || minecraft.m_91104_()) return;
        ensureLevel(level);
        long now = level.m_46467_();
        Iterator<VisualState> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            VisualState state = iterator.next();
            // The turret is looked up by entity id and then checked by UUID, so an id that now
            // belongs to another entity does not count.
            Entity tracked = state.turret == null
                    ? null : level.m_6815_(state.turret.entityId());
            // Since && binds tighter than ||, a state goes when its end tick has passed, or when
            // it is stale and holds no live turret. Example: lastSeenTick 1000 and now 1241 gives
            // 241 > 240, so it is removed unless its turret is still present.
            boolean trackedTurret = tracked != null
                    && tracked.m_20148_().equals(state.turret.entityUUID());
            // Drop finished effects, and stale ones unless a live turret still belongs to them.
            if (state.endTick > 0L && now > state.endTick
                    || !trackedTurret && now - state.lastSeenTick > 240L) {
                iterator.remove();
                continue;
            }
            // Each animation spawns particles only inside a short window before a stored
            // activation tick, so calling them every tick is cheap otherwise.
            if (state.fist != null) animateFist(level, state.fist, now);
            if (state.stomp != null) animateStomp(level, state.stomp, now);
            if (state.barrier != null) {
                animateBarrier(level, state.barrier, state.wallState, now);
            }
        }
    }

    /**
     * Draws block models for all active states once per frame, after particles have been rendered.
     */
    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Only the AFTER_PARTICLES stage is used, and nothing is done while no combat instance is
        // active.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || ACTIVE.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        ensureLevel(level);
        long now = level.m_46467_();
        // A copy of the global projection is kept so it can be put back afterwards.
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        try {
            // The event's projection is installed only while these blocks are drawn; the finally
            // block restores the saved one even if drawing throws.
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            // Collects whether any helper drew something, so the shared buffers are flushed once
            // and only when needed.
            boolean rendered = false;
            for (VisualState state : ACTIVE.values()) {
                if (state.fist != null) {
                    rendered |= renderFists(event, buffers, state.fist, now);
                }
                if (state.stomp != null) {
                    rendered |= renderStomp(event, buffers, state.stomp, now);
                }
                if (state.gravity != null) {
                    rendered |= renderGravityAttraction(event, buffers, state, now);
                }
                // Shards are drawn without checking the gravity plan, since spawned shards keep
                // flying from their own stored start and velocity.
                rendered |= renderGravityShards(event, buffers, state, now);
            }
            if (rendered) buffers.m_109911_();
        } finally {
            RenderSystem.getProjectionMatrix().set(savedProjection);
        }
    }

    /**
     * Clears all state on logout; resetting ownerLevel makes the next level be adopted fresh by
     * ensureLevel.
     */
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        ACTIVE.clear();
        ownerLevel = null;
    }

    /**
     * Linear scan over all active states; an entity counts only when both its id and UUID match a
     * bound turret.
     */
    public static boolean isAxisTurret(Entity entity) {
        for (VisualState state : ACTIVE.values()) {
            if (state.turret != null
                    && state.turret.entityId() == entity.m_19879_()
                    && state.turret.entityUUID().equals(entity.m_20148_())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefers the sphere reference set by a plan or stage, falling back to the plan's own sphere.
     * On a match it returns the stored plan, which is null when only a stage has been seen for
     * that instance.
     */
    public static AxisCombatData.GravityPlan gravityPlan(Entity sphere) {
        for (VisualState state : ACTIVE.values()) {
            AxisCombatData.EntityRef ref = state.gravitySphere != null
                    ? state.gravitySphere
                    : state.gravity == null ? null : state.gravity.sphere();
            if (ref != null
                    && ref.entityId() == sphere.m_19879_()
                    && ref.entityUUID().equals(sphere.m_20148_())) {
                return state.gravity;
            }
        }
        return null;
    }

    /**
     * Adds samples to the state's flight map, keyed by the packed block position from m_121878_,
     * then rewrites the stored plan so its visual samples list the merged set.
     */
    private static void mergeGravitySamples(VisualState state,
                                            List<AxisCombatData.GravitySample> samples,
                                            long startTick, ClientLevel level,
                                            boolean showLiftCue) {
        // putIfAbsent keeps the first start tick for a position, so a sample sent again neither
        // restarts its flight nor replaces its block state.
        for (AxisCombatData.GravitySample sample : samples) {
            FlyingSample previous = state.gravitySamples.putIfAbsent(
                    sample.position().m_121878_(), new FlyingSample(sample, startTick));
            // The lift cue is spawned only for positions not seen before, and only when the caller
            // asks for it.
            if (previous == null && showLiftCue) {
                gravityLiftCue(level, sample, state.gravity);
            }
        }
        // Without a plan the samples are still kept in the map, and a later plan merge picks them
        // up.
        if (state.gravity != null && !state.gravitySamples.isEmpty()) {
            AxisCombatData.GravityPlan plan = state.gravity;
            // The map keeps insertion order, so the limit keeps the 160 earliest positions; the
            // map itself may hold more, and every stored sample is still drawn and turned into a
            // shard.
            List<AxisCombatData.GravitySample> merged = state.gravitySamples.values()
                    .stream()
                    .map(FlyingSample::sample)
                    .limit(160L)
                    .toList();
            state.gravity = new AxisCombatData.GravityPlan(plan.core(), plan.sphere(),
                    plan.anchor(), plan.radius(), plan.mode(), state.gravityPhase,
                    plan.phaseSince(), plan.thrownTick(), plan.attractEndTick(),
                    plan.seed(), merged);
        }
    }

    /**
     * Draws every flying sample along its vortex path while the gravity phase is ATTRACTING; any
     * other phase, or no plan, draws nothing.
     */
    private static boolean renderGravityAttraction(
            RenderLevelStageEvent event, MultiBufferSource.BufferSource buffers,
            VisualState state, long now) {
        if (state.gravityPhase != AxisCombatData.GravityPhase.ATTRACTING
                || state.gravity == null) {
            return false;
        }
        boolean rendered = false;
        // Adding the partial tick makes the motion smooth between client ticks.
        double frameTick = now + event.getPartialTick();
        for (FlyingSample flying : state.gravitySamples.values()) {
            double age = frameTick - flying.startTick;
            // A sample whose start tick lies ahead of the local clock is not drawn yet.
            if (age < 0.0D) continue;
            Vec3 source = Vec3.m_82512_(flying.sample.position());
            long sampleKey = flying.sample.position().m_121878_();
            // The packed position is both the map key and the hash input, so each block keeps the
            // same slot, yaw and pitch on every frame.
            Vec3 position = gravityVortexPosition(state.gravity.anchor(),
                    state.gravity.radius(), state.gravity.seed(), sampleKey,
                    source, age, frameTick);
            BlockState block = Block.m_49803_(flying.sample.blockStateId());
            // A state for which m_60795_ reports true is replaced by a fixed fallback block, so an
            // entry is never invisible.
            if (block.m_60795_()) block = Blocks.f_152550_.m_49966_();
            renderBlock(event, buffers, block, position,
                    GRAVITY_BLOCK_SCALE, GRAVITY_BLOCK_SCALE, GRAVITY_BLOCK_SCALE,
                    gravityBlockYaw(state.gravity.seed(), sampleKey, frameTick),
                    gravityBlockPitch(state.gravity.seed(), sampleKey));
            rendered = true;
        }
        return rendered;
    }

    // Spirals a sample from its source block towards its slot in the rotating cluster.
    public static Vec3 gravityVortexPosition(Vec3 anchor, double radius, long seed,
                                             long sampleKey, Vec3 source,
                                             double age, double frameTick) {
        // Smoothed progress. Example: age 27 gives t 0.5 and progress 0.5; age 13.5 gives t 0.25
        // and progress 0.15625.
        double progress = smooth(Math.max(0.0D, Math.min(1.0D,
                age / GRAVITY_FLIGHT_TICKS)));
        // The target keeps rotating with the cluster, so the destination is recomputed for every
        // frame.
        Vec3 targetOffset = gravityRotatedClusterOffset(radius, seed, sampleKey, frameTick);
        Vec3 sourceOffset = source.m_82546_(anchor);
        // Only the horizontal (x, z) distance is used; height is blended separately below.
        double sourceRadius = Math.sqrt(sourceOffset.f_82479_
                * sourceOffset.f_82479_ + sourceOffset.f_82481_
                * sourceOffset.f_82481_);
        double targetRadius = Math.sqrt(targetOffset.f_82479_
                * targetOffset.f_82479_ + targetOffset.f_82481_
                * targetOffset.f_82481_);
        double sourceAngle = Math.atan2(sourceOffset.f_82481_, sourceOffset.f_82479_);
        double targetAngle = Math.atan2(targetOffset.f_82481_, targetOffset.f_82479_);
        // wrapRadians yields a value in (-pi, pi], and adding a full turn makes every sample sweep
        // between half a turn and one and a half turns. Example: a source already at the target
        // angle travels exactly one full turn.
        double angularTravel = wrapRadians(targetAngle - sourceAngle)
                + Math.PI * 2.0D;
        double angle = sourceAngle + angularTravel * progress;
        // At progress 1 the angle equals the target angle modulo a full turn and the radius equals
        // the target radius, so the block lands exactly on its rotating slot.
        double radial = sourceRadius + (targetRadius - sourceRadius) * progress;
        // Quarter-sine lift from 0 to 1 over GRAVITY_LIFT_TICKS; ages below zero are clamped to 0.
        double liftProgress = Math.sin(Math.min(1.0D, Math.max(0.0D, age)
                / GRAVITY_LIFT_TICKS) * Math.PI * 0.5D);
        // Example: at age 7 the lift factor is 1 and progress is about 0.046, giving a lift of
        // about 0.78 * 0.954, roughly 0.74 blocks.
        double extractionLift = liftProgress * GRAVITY_LIFT_HEIGHT * (1.0D - progress);
        // Height blends linearly from the source to the slot height, plus an arc peaking at 0.35
        // when progress is 0.5; the arc and the lift both vanish at progress 1, leaving exactly
        // anchor y plus the slot offset.
        double y = source.f_82480_
                + (anchor.f_82480_ + targetOffset.f_82480_ - source.f_82480_)
                * progress
                + Math.sin(progress * Math.PI) * 0.35D
                + extractionLift;
        return new Vec3(anchor.f_82479_ + Math.cos(angle) * radial, y,
                anchor.f_82481_ + Math.sin(angle) * radial);
    }

    /**
     * Puffs six block-debris particles in a ring plus one extra particle just above a sample's
     * block when it starts rising.
     */
    private static void gravityLiftCue(ClientLevel level, AxisCombatData.GravitySample sample,
                                       AxisCombatData.GravityPlan plan) {
        BlockState state = Block.m_49803_(sample.blockStateId());
        if (state.m_60795_()) state = Blocks.f_152550_.m_49966_();
        // Lifted 1.02 from the Vec3 that m_82539_ builds from the sample position.
        Vec3 surface = Vec3.m_82539_(sample.position()).m_82520_(0.0D, 1.02D, 0.0D);
        // Mixing in the plan seed, or 0 without a plan, gives each position a stable ring
        // rotation, spread and speed.
        long hash = mix64(sample.position().m_121878_()
                ^ (plan == null ? 0L : plan.seed()));
        // Ten hash bits pick the starting angle of the ring, from 0 to a full turn.
        double phase = ((hash >>> 17) & 1023L) / 1023.0D * Math.PI * 2.0D;
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.f_123794_, state);
        for (int i = 0; i < 6; i++) {
            double angle = phase + (Math.PI * 2.0D * i / 6.0D);
            // Spread ranges from 0.12 to 0.246 and outward speed from 0.025 to 0.067, each picked
            // by three hash bits per particle; upward speed cycles 0.075, 0.093, 0.111.
            double spread = 0.12D + ((hash >>> (i + 3)) & 7L) * 0.018D;
            double speed = 0.025D + ((hash >>> (i + 11)) & 7L) * 0.006D;
            level.m_7106_(debris, surface.f_82479_ + Math.cos(angle) * spread,
                    surface.f_82480_,
                    surface.f_82481_ + Math.sin(angle) * spread,
                    Math.cos(angle) * speed, 0.075D + (i % 3) * 0.018D,
                    Math.sin(angle) * speed);
        }
        level.m_7106_(ParticleTypes.f_123759_, surface.f_82479_,
                surface.f_82480_ + 0.04D, surface.f_82481_, 0.0D, 0.035D, 0.0D);
    }

    /**
     * Turns every collected sample into a shard thrown outward from its cluster slot at the impact
     * tick; nothing is spawned without a plan.
     */
    private static void spawnGravityShards(VisualState state,
                                           AxisCombatData.GravityImpact impact) {
        if (state.gravity == null) return;
        // The cluster is taken as centered one plan radius above the impact center.
        Vec3 sphereCenter = impact.center().m_82520_(0.0D, state.gravity.radius(), 0.0D);
        // The samples are copied to a list before the loop. Each impact adds a new shard for every
        // stored sample, since the sample map is not cleared here.
        for (AxisCombatData.GravitySample sample : state.gravitySamples.values()
                .stream()
                .map(FlyingSample::sample)
                .toList()) {
            long hash = mix64(sample.position().m_121878_() ^ state.gravity.seed());
            // Using the impact tick for the rotation starts each shard where its block sat in the
            // rotating cluster at that moment.
            Vec3 start = sphereCenter.m_82549_(gravityRotatedClusterOffset(state.gravity.radius(),
                    state.gravity.seed(), sample.position().m_121878_(),
                    impact.impactTick()));
            Vec3 out = start.m_82546_(sphereCenter);
            // A block exactly at the center has no outward direction, so straight up is used
            // instead.
            if (out.m_82556_() < 1.0e-5D) out = new Vec3(0.0D, 1.0D, 0.0D);
            // Outward speed ranges from 0.12 to 0.32 and the upward boost from 0.12 to 0.30 blocks
            // per tick, each set by its own hash bits.
            double speed = 0.12D + ((hash >>> 18) & 255L) / 255.0D * 0.20D;
            Vec3 velocity = out.m_82541_().m_82490_(speed)
                    .m_82520_(0.0D, 0.12D + ((hash >>> 31) & 127L) / 127.0D * 0.18D,
                            0.0D);
            // Spin ranges from 0 to 28 and is multiplied by age when drawn.
            state.gravityShards.add(new GravityShard(sample, start, velocity,
                    impact.impactTick(), ((hash >>> 42) & 255L) / 255.0F * 28.0F));
        }
    }

    /**
     * Draws shards on a fixed ballistic path and removes them once they are older than 22 ticks.
     */
    private static boolean renderGravityShards(
            RenderLevelStageEvent event, MultiBufferSource.BufferSource buffers,
            VisualState state, long now) {
        boolean rendered = false;
        double frame = now + event.getPartialTick();
        Iterator<GravityShard> iterator = state.gravityShards.iterator();
        while (iterator.hasNext()) {
            GravityShard shard = iterator.next();
            double age = frame - shard.startTick();
            // A shard whose start lies ahead of the local clock is skipped but kept.
            if (age < 0.0D) continue;
            if (age > 22.0D) {
                iterator.remove();
                continue;
            }
            // Position = start + velocity * age - 0.018 * age², a simple parabola with no
            // collision.
            Vec3 position = shard.start().m_82549_(shard.velocity().m_82490_(age))
                    .m_82520_(0.0D, -0.018D * age * age, 0.0D);
            BlockState block = Block.m_49803_(shard.sample().blockStateId());
            if (block.m_60795_()) block = Blocks.f_152550_.m_49966_();
            // Shrinks linearly with age: 0.58 at age 0 and about 0.05 by age 22, when the shard is
            // removed.
            float scale = (float) (0.58D * (1.0D - age / 24.0D));
            // Both rotations grow with age, so the spin speeds up as the shard falls.
            renderBlock(event, buffers, block, position, scale, scale, scale,
                    shard.spin() * ((float) age + 1.0F),
                    shard.spin() * 0.61F * ((float) age + 1.0F));
            rendered = true;
        }
        return rendered;
    }

    // 64-bit avalanche mix giving stable pseudo-random bits per sample.
    private static long mix64(long value) {
        // Uses the same shifts and multipliers as the well-known MurmurHash3 64-bit finalizer;
        // equal inputs give equal outputs, which keeps every per-sample choice the same from frame
        // to frame.
        value ^= value >>> 33;
        value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33;
        value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    // Deterministic point inside a sphere of the given radius, derived from the sample hash.
    public static Vec3 gravityClusterOffset(double radius, long seed, long sampleKey) {
        // Sixteen bits each choose the height, the angle and the fill, so the three are
        // independent.
        long hash = mix64(seed ^ sampleKey);
        // Maps 0..65535 onto -1..1; a uniform height with a uniform angle gives a uniform
        // direction over the sphere's surface.
        double u = ((hash >>> 11) & 65535L) / 32767.5D - 1.0D;
        double angle = ((hash >>> 27) & 65535L) / 65535.0D * Math.PI * 2.0D;
        // The horizontal radius of the unit sphere at height u; the max guards against rounding
        // just below zero.
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - u * u));
        // The cube root spreads points evenly through the volume rather than bunching them at the
        // center, and 0.84 keeps them inside the radius; radius 5 reaches at most 4.2.
        double fill = Math.cbrt(((hash >>> 43) & 65535L) / 65535.0D) * radius * 0.84D;
        return new Vec3(Math.cos(angle) * horizontal * fill, u * fill,
                Math.sin(angle) * horizontal * fill);
    }

    /**
     * Rotates the fixed cluster offset about the vertical axis by the body yaw at frameTick, so
     * every slot turns together with the body.
     */
    public static Vec3 gravityRotatedClusterOffset(double radius, long seed,
                                                   long sampleKey, double frameTick) {
        Vec3 point = gravityClusterOffset(radius, seed, sampleKey);
        double angle = Math.toRadians(gravityBodyYaw(frameTick));
        double cosine = Math.cos(angle);
        double sine = Math.sin(angle);
        return new Vec3(point.f_82479_ * cosine - point.f_82481_ * sine, point.f_82480_,
                point.f_82479_ * sine + point.f_82481_ * cosine);
    }

    /**
     * Body yaw in degrees, 0 to 360, repeating every 180 ticks. Example: frameTick 200.5 wraps to
     * 20.5 and gives 41 degrees.
     */
    public static float gravityBodyYaw(double frameTick) {
        double cycleTicks = 360.0D / GRAVITY_BODY_DEGREES_PER_TICK;
        double wrappedTick = frameTick % cycleTicks;
        // The % operator keeps a negative sign, so negative ticks are shifted up: -10 becomes 170,
        // giving 340 degrees.
        if (wrappedTick < 0.0D) wrappedTick += cycleTicks;
        return (float) (wrappedTick * GRAVITY_BODY_DEGREES_PER_TICK);
    }

    /**
     * Adds a fixed per-sample offset of -35 to +35 degrees to the body yaw, so the blocks turn
     * with the cluster but do not all face the same way.
     */
    public static float gravityBlockYaw(long seed, long sampleKey, double frameTick) {
        long hash = mix64(seed ^ sampleKey);
        return gravityBodyYaw(frameTick)
                + (float) (((hash >>> 3) & 255L) / 255.0D * 70.0D - 35.0D);
    }

    /**
     * A fixed per-sample tilt of -18 to +18 degrees, returned in radians, unlike the yaw, which is
     * in degrees.
     */
    public static float gravityBlockPitch(long seed, long sampleKey) {
        long hash = mix64(seed ^ sampleKey);
        return (float) Math.toRadians(
                ((hash >>> 19) & 255L) / 255.0D * 36.0D - 18.0D);
    }

    public static float gravityBlockScale() {
        return GRAVITY_BLOCK_SCALE;
    }

    /**
     * Normalises any angle into (-pi, pi] through atan2; for example 3pi/2 becomes -pi/2.
     */
    private static double wrapRadians(double angle) {
        return Math.atan2(Math.sin(angle), Math.cos(angle));
    }

    /**
     * Spawns ground debris and dust along the lanes a rift wave hit, at the wave's current
     * distance, and reports the wave to the camera effects.
     */
    private static void riftWave(ClientLevel level, AxisCombatData.RiftPlan plan,
                                 AxisCombatData.RiftWave wave) {
        if (plan == null) return;
        // Wave index 0 starts at waveOneTick and any other index at waveTwoTick.
        long start = wave.index() == 0 ? plan.waveOneTick() : plan.waveTwoTick();
        int age = (int) (wave.activationTick() - start);
        // Only the first 12 ticks of a wave are shown; progress runs from 1/12 on the first tick
        // to 1 on the twelfth.
        if (age < 0 || age >= 12) return;
        double progress = (age + 1.0D) / 12.0D;
        // Called only inside the shown window, so the camera and the particles see the same waves.
        AxisRiftCameraEffects.recordWave(level, plan, wave);
        for (int laneId : wave.hitLanes()) {
            // Lane ids outside 0..20 are skipped before they reach the geometry sampler.
            if (laneId < 0 || laneId >= 21) continue;
            Vec3 raw = AxisRiftWaveGeometry.sample(plan, laneId, progress, age);
            // The rift center's height is the start of the surface search, so lanes stay level
            // with the rift rather than with the raw sample height.
            SurfaceSample surface = findSurface(level, raw, plan.center().f_82480_);
            if (surface == null) continue;
            BlockParticleOption debris = new BlockParticleOption(
                    ParticleTypes.f_123794_, surface.state());
            // The wave index is shifted into the high bits, so the two waves at the same floor and
            // tick still get different particles.
            long hash = mix64(surface.floor().m_121878_()
                    ^ wave.activationTick() ^ ((long) wave.index() << 52));
            // The second wave gets one more particle per lane than the first.
            int count = wave.index() == 0 ? 2 : 3;
            for (int i = 0; i < count; i++) {
                double angle = ((hash >>> (i * 9)) & 511L) / 511.0D * Math.PI * 2.0D;
                // Nine, five and four hash bits give each particle an angle, a radius of 0.05 to
                // 0.23 and a speed of 0.025 to 0.07.
                double radius = 0.05D + ((hash >>> (i * 7 + 5)) & 31L) / 31.0D * 0.18D;
                double speed = 0.025D + ((hash >>> (i * 5 + 19)) & 15L) / 15.0D
                        * 0.045D;
                level.m_7106_(debris, raw.f_82479_ + Math.cos(angle) * radius,
                        surface.y() + 0.035D, raw.f_82481_ + Math.sin(angle) * radius,
                        Math.cos(angle) * speed,
                        0.07D + i * 0.025D + wave.index() * 0.025D,
                        Math.sin(angle) * speed);
            }
            // Dust appears on about one lane in three, rotating with age, so each lane puffs only
            // every third tick.
            if ((laneId + age) % 3 == 0) {
                int color = surface.state().m_284242_(level, surface.floor()).f_283871_;
                DustCloudParticleOption dust = new DustCloudParticleOption(
                        visibleTerrainColor(color), wave.index() == 0 ? 0.42F : 0.54F);
                level.m_7106_(dust, raw.f_82479_, surface.y() + 0.055D,
                        raw.f_82481_, 0.0D, 0.035D, 0.0D);
            }
        }
    }

    // Brightens very dark map colours so the dust stays visible.
    private static Vector3f visibleTerrainColor(int color) {
        // The packed colour int is split into 0..1 channel values.
        Vector3f rgb = Vec3.m_82501_(color).m_252839_();
        float max = Math.max(rgb.x, Math.max(rgb.y, rgb.z));
        if (max >= 0.32F) return new Vector3f(rgb);
        // The brightest channel is raised to 0.32, with a floor of 0.04 so black scales by 8 and
        // stays black. Example: (0.10, 0.05, 0.02) scales by 3.2 to (0.32, 0.16, 0.064).
        float scale = 0.32F / Math.max(0.04F, max);
        return new Vector3f(Math.min(1.0F, rgb.x * scale),
                Math.min(1.0F, rgb.y * scale), Math.min(1.0F, rgb.z * scale));
    }

    /**
     * Draws a particle arm for each split direction, marks each tip and plays one sound at the
     * split point.
     */
    private static void stoneSplit(ClientLevel level, AxisCombatData.StoneSplit split) {
        // Generation 1 uses amethyst, longer arms (1.45 against 1.0) and a lower pitch; any other
        // generation uses slate.
        ParticleOptions body = split.generation() == 1 ? AMETHYST : SLATE;
        for (int i = 0; i < split.directions().size(); i++) {
            Vec3 direction = split.directions().get(i);
            Vec3 tip = split.position().m_82549_(direction.m_82490_(
                    split.generation() == 1 ? 1.45D : 1.0D));
            line(level, split.position(), tip, body, 7);
            // The first arm's tip is gold and every other tip is pale cyan, so the first direction
            // stands out.
            level.m_7106_(i == 0 ? GOLD : PALE_CYAN, tip.f_82479_,
                    tip.f_82480_, tip.f_82481_, 0.0D, 0.0D, 0.0D);
        }
        level.m_7785_(split.position().f_82479_, split.position().f_82480_,
                split.position().f_82481_, SoundEvents.f_11726_, SoundSource.PLAYERS,
                0.85F, split.generation() == 1 ? 0.72F : 1.05F, false);
    }

    /**
     * Scans from one block above the fallback height down to six below and returns the first block
     * with a non-empty shape that passes the fluid check. The reported y is the top of that shape;
     * a block at y 63 whose shape reaches 0.5 gives 63.5.
     */
    private static SurfaceSample findSurface(ClientLevel level, Vec3 point,
                                             double fallbackY) {
        BlockPos origin = BlockPos.m_274561_(point.f_82479_, fallbackY, point.f_82481_);
        for (int dy = 1; dy >= -6; dy--) {
            BlockPos floor = origin.m_7918_(0, dy, 0);
            // The scan stops with null as soon as the m_46805_ check fails, rather than looking
            // further down.
            if (!level.m_46805_(floor)) return null;
            BlockState state = level.m_8055_(floor);
            VoxelShape shape = state.m_60812_(level, floor);
            if (shape.m_83281_() || !state.m_60819_().m_76178_()) continue;
            double y = floor.m_123342_() + shape.m_83297_(Direction.Axis.Y);
            return new SurfaceSample(floor, state, y);
        }
        return null;
    }

    /**
     * Spawns a particle outline of each upcoming fist strike moving from its start toward its end,
     * during the 6 ticks before activation.
     */
    private static void animateFist(ClientLevel level, AxisCombatData.FistPlan plan,
                                    long now) {
        for (AxisCombatData.FistNode node : plan.nodes()) {
            for (AxisCombatData.Strike strike : node.stages()) {
                long lead = strike.activationTick() - now;
                if (lead < 1L || lead > 6L) continue;
                // Lead 6 gives progress 0 and lead 1 gives 5/6; the strike itself is drawn by
                // renderFists.
                double progress = 1.0D - lead / 6.0D;
                Vec3 center = strike.visualStart().m_165921_(strike.visualEnd(),
                        smooth(progress));
                ParticleOptions body = strike.stage() == AxisCombatData.FistStage.FINAL
                        ? AMETHYST : SLATE;
                // The final stage gets a narrower, taller outline (radius 0.65, half height 1.30)
                // than other stages (0.90, 0.55).
                cuboid(level, center, strike.stage() == AxisCombatData.FistStage.FINAL
                        ? 0.65D : 0.90D, strike.stage()
                        == AxisCombatData.FistStage.FINAL ? 1.30D : 0.55D, body, 12);
                level.m_7106_(PALE_CYAN, center.f_82479_, center.f_82480_ + 0.15D,
                        center.f_82481_, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Draws each fist strike from 6 ticks before activation to 4 ticks after: it slides in, then
     * stays at its end point while shrinking.
     */
    private static boolean renderFists(RenderLevelStageEvent event,
                                       MultiBufferSource.BufferSource buffers,
                                       AxisCombatData.FistPlan plan, long now) {
        boolean rendered = false;
        for (AxisCombatData.FistNode node : plan.nodes()) {
            for (AxisCombatData.Strike strike : node.stages()) {
                double lead = strike.activationTick() - (now + event.getPartialTick());
                if (lead < -4.0D || lead > 6.0D) continue;
                // Progress is smoothed while the strike is still ahead and fixed at 1 once it has
                // landed.
                double progress = lead > 0.0D ? smooth(1.0D - lead / 6.0D) : 1.0D;
                // After activation the size falls linearly to 0 over 4 ticks; lead -2 gives 0.5.
                double retreat = lead < 0.0D ? Math.max(0.0D, 1.0D + lead / 4.0D) : 1.0D;
                Vec3 center = strike.visualStart().m_165921_(strike.visualEnd(), progress);
                Vec3 travel = strike.visualEnd().m_82546_(strike.visualStart());
                // atan2(x, z) turns the travel direction into a yaw in degrees, so the model faces
                // along the strike.
                float yaw = (float) Math.toDegrees(Math.atan2(travel.f_82479_, travel.f_82481_));
                if (strike.stage() == AxisCombatData.FistStage.FINAL) {
                    // The final stage stacks three blocks 0.72 apart vertically, with a different
                    // block in the middle.
                    for (int i = 0; i < 3; i++) {
                        BlockState block = i == 1 ? Blocks.f_152490_.m_49966_()
                                : Blocks.f_152555_.m_49966_();
                        renderBlock(event, buffers, block, center.m_82520_(
                                0.0D, (i - 1) * 0.72D, 0.0D),
                                0.92F * (float) retreat, 0.82F * (float) retreat,
                                0.92F * (float) retreat, yaw, 0.0F);
                    }
                } else {
                    // Other stages draw a wide flat block with a narrower block inside it, raised
                    // slightly.
                    renderBlock(event, buffers, Blocks.f_152555_.m_49966_(), center,
                            1.55F * (float) retreat, 0.82F * (float) retreat,
                            1.05F * (float) retreat, yaw, 0.0F);
                    renderBlock(event, buffers, Blocks.f_152490_.m_49966_(),
                            center.m_82520_(0.0D, 0.04D, 0.0D),
                            0.55F * (float) retreat, 0.90F * (float) retreat,
                            1.12F * (float) retreat, yaw, 0.0F);
                }
                rendered = true;
            }
        }
        return rendered;
    }

    /**
     * Spawns rising particle outlines of stomp panels during the 9 ticks before they activate.
     */
    private static void animateStomp(ClientLevel level, AxisCombatData.StompPlan plan,
                                     long now) {
        for (AxisCombatData.StompPanel panel : plan.panels()) {
            long lead = panel.activationTick() - now;
            if (lead < 1L || lead > 9L) continue;
            // Quarter-sine rise to 0.75: lead 9 gives 0 and lead 1 about 0.74.
            double rise = Math.sin((1.0D - lead / 9.0D) * Math.PI * 0.5D) * 0.75D;
            for (int i = 0; i < panel.vertices().size(); i++) {
                Vec3 a = panel.vertices().get(i).m_82520_(0.0D, rise, 0.0D);
                // The modulo joins the last vertex back to the first, closing the outline.
                Vec3 b = panel.vertices().get((i + 1) % panel.vertices().size())
                        .m_82520_(0.0D, rise, 0.0D);
                line(level, a, b, i % 2 == 0 ? AMETHYST : SLATE, 5);
            }
        }
    }

    /**
     * Draws each stomp panel during the 10 ticks before activation as a 4 by 3 grid of slabs that
     * swing from tilted to flat and settle down.
     */
    private static boolean renderStomp(RenderLevelStageEvent event,
                                       MultiBufferSource.BufferSource buffers,
                                       AxisCombatData.StompPlan plan, long now) {
        boolean rendered = false;
        double frameTick = now + event.getPartialTick();
        for (AxisCombatData.StompPanel panel : plan.panels()) {
            double lead = panel.activationTick() - frameTick;
            if (lead < 0.0D || lead > 10.0D) continue;
            double progress = smooth(1.0D - lead / 10.0D);
            // Pitch in radians goes from -72 degrees at the start of the window to 0 at
            // activation.
            float pitch = (float) (Math.toRadians(-72.0D) * (1.0D - progress));
            for (int radial = 0; radial < 4; radial++) {
                for (int across = 0; across < 3; across++) {
                    // Cell centers sit at u 0.125, 0.375, 0.625, 0.875 and v 1/6, 1/2, 5/6; the
                    // grid needs at least four vertices, blending edges 0 to 1 and 3 to 2.
                    double u = (radial + 0.5D) / 4.0D;
                    double v = (across + 0.5D) / 3.0D;
                    Vec3 sideA = panel.vertices().get(0).m_165921_(
                            panel.vertices().get(1), u);
                    Vec3 sideB = panel.vertices().get(3).m_165921_(
                            panel.vertices().get(2), u);
                    Vec3 p = sideA.m_165921_(sideB, v);
                    Vec3 radialDirection = p.m_82546_(plan.origin());
                    // Each cell's yaw points away from the stomp origin.
                    float yaw = (float) Math.toDegrees(Math.atan2(
                            radialDirection.f_82479_, radialDirection.f_82481_));
                    // Cells start 0.52 above their place and settle as progress reaches 1.
                    double lift = (1.0D - progress) * 0.52D;
                    // A single cell, at radial 1 and across 1, uses a different block from the
                    // rest.
                    BlockState block = across == 1 && radial == 1
                            ? Blocks.f_152490_.m_49966_()
                            : Blocks.f_152559_.m_49966_();
                    renderBlock(event, buffers, block, p.m_82520_(0.0D, lift, 0.0D),
                            0.78F, 0.26F, 0.78F, yaw, pitch);
                    rendered = true;
                }
            }
        }
        return rendered;
    }

    /**
     * Spawns barrier anticipation rings; a REMOVED wall shows nothing.
     */
    private static void animateBarrier(ClientLevel level, AxisCombatData.BarrierPlan plan,
                                       AxisCombatData.WallState state, long now) {
        if (state == AxisCombatData.WallState.REMOVED) return;
        // A clamp plan only shows a gold ring during the 8 ticks before its burst, with radius
        // 0.28 of the burst radius but at least 0.65; burst radius 4 gives 1.12.
        if (plan.clamp()) {
            long lead = plan.burstTick() - now;
            if (lead >= 0L && lead <= 8L) {
                ring(level, plan.center().m_82520_(0.0D, 0.12D, 0.0D),
                        Math.max(0.65D, plan.burstRadius() * 0.28D), GOLD, 14);
            }
            return;
        }
        for (AxisCombatData.WallPanel panel : plan.panels()) {
            long lead = panel.enableTick() - now;
            if (lead < 0L || lead > 6L) continue;
            // Over the 6 ticks before a panel enables, its ring climbs 0.08 and widens 0.04 per
            // tick: lead 6 is at +0.1 with radius 0.45, lead 0 at +0.58 with radius 0.69.
            ring(level, panel.hinge().m_82520_(0.0D, 0.1D + (6L - lead) * 0.08D, 0.0D),
                    0.45D + (6L - lead) * 0.04D, AMETHYST, 10);
        }
    }

    /**
     * Final-stage impacts get more debris (30 against 18), a wider spread, a cyan ring and a
     * louder, lower sound.
     */
    private static void fistImpact(ClientLevel level, AxisCombatData.FistImpact impact) {
        Vec3 center = impact.impactBox().m_82399_();
        blockBurst(level, center, impact.stage() == AxisCombatData.FistStage.FINAL ? 30 : 18,
                impact.stage() == AxisCombatData.FistStage.FINAL ? 0.9D : 0.55D);
        // The ring sits just above the bottom of the impact box, with radius 0.55 of the box's
        // m_82362_ size but at least 1.
        ring(level, new Vec3(center.f_82479_, impact.impactBox().f_82289_ + 0.1D,
                center.f_82481_), Math.max(1.0D, impact.impactBox().m_82362_() * 0.55D),
                impact.stage() == AxisCombatData.FistStage.FINAL ? PALE_CYAN : AMETHYST, 18);
        level.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_,
                impact.stage() == AxisCombatData.FistStage.FINAL
                        ? SoundEvents.f_11668_ : SoundEvents.f_144108_,
                SoundSource.PLAYERS, impact.stage() == AxisCombatData.FistStage.FINAL
                        ? 1.10F : 0.75F, impact.stage()
                        == AxisCombatData.FistStage.FINAL ? 0.72F : 0.90F, false);
    }

    /**
     * The debris spread is 0.22 of the radius, capped at 1.4; radius 5 gives 1.1, while the ring
     * of 28 particles uses the full radius.
     */
    private static void stompCenter(ClientLevel level, AxisCombatData.StompCenter center) {
        blockBurst(level, center.center(), 36, Math.min(1.4D, center.radius() * 0.22D));
        ring(level, center.center().m_82520_(0.0D, 0.08D, 0.0D), center.radius(),
                AMETHYST, 28);
        level.m_7785_(center.center().f_82479_, center.center().f_82480_,
                center.center().f_82481_, SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1.05F, 0.68F, false);
    }

    /**
     * Bursts and outlines only the panels named in the impact; nothing happens without a stored
     * stomp plan.
     */
    private static void stompImpact(ClientLevel level, AxisCombatData.StompPlan plan,
                                    AxisCombatData.StompImpact impact) {
        if (plan == null) return;
        for (AxisCombatData.StompPanel panel : plan.panels()) {
            if (!impact.panelIds().contains(panel.panelId())) continue;
            Vec3 center = average(panel);
            blockBurst(level, center, 14, 0.75D);
            for (int i = 0; i < panel.vertices().size(); i++) {
                line(level, panel.vertices().get(i).m_82520_(0.0D, 0.12D, 0.0D),
                        panel.vertices().get((i + 1) % panel.vertices().size())
                                .m_82520_(0.0D, 0.12D, 0.0D), PALE_CYAN, 6);
            }
        }
        // The sound plays once at the stomp origin, even when no listed panel matches.
        level.m_7785_(plan.origin().f_82479_, plan.origin().f_82480_,
                plan.origin().f_82481_, SoundEvents.f_144113_, SoundSource.PLAYERS,
                1.15F, 0.62F, false);
    }

    /**
     * Marks the clamp's control box with an outline sized from the box, and draws a line to the
     * barrier center when the plan is known.
     */
    private static void barrierClamp(ClientLevel level, AxisCombatData.BarrierPlan plan,
                                     AxisCombatData.BarrierClamp clamp) {
        Vec3 center = clamp.controlBox().m_82399_();
        cuboid(level, center, clamp.controlBox().m_82362_() * 0.45D,
                clamp.controlBox().m_82376_() * 0.35D, AMETHYST, 16);
        if (plan != null) {
            line(level, center, plan.center().m_82520_(0.0D, 0.7D, 0.0D),
                    PALE_CYAN, 9);
        }
        level.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_144105_, SoundSource.PLAYERS, 0.8F, 0.78F, false);
    }

    /**
     * The wall state is recorded before the plan check, so animateBarrier sees it once a plan
     * arrives.
     */
    private static void barrierState(ClientLevel level, VisualState state,
                                     AxisCombatData.BarrierState change) {
        state.wallState = change.state();
        if (state.barrier == null) return;
        for (AxisCombatData.WallPanel panel : state.barrier.panels()) {
            // Only the panel named by the change gets an outline and sound; BLOCKING uses the cyan
            // accent and lower pitch.
            if (panel.panelId() != change.panelId()) continue;
            ParticleOptions accent = change.state() == AxisCombatData.WallState.BLOCKING
                    ? PALE_CYAN : AMETHYST;
            cuboid(level, panel.hinge().m_82520_(0.0D, 1.25D, 0.0D), 0.58D, 1.15D,
                    accent, 18);
            level.m_7785_(panel.hinge().f_82479_, panel.hinge().f_82480_,
                    panel.hinge().f_82481_, change.state() == AxisCombatData.WallState.BLOCKING
                            ? SoundEvents.f_144106_ : SoundEvents.f_144103_,
                    SoundSource.PLAYERS, 0.7F, change.state()
                            == AxisCombatData.WallState.BLOCKING ? 0.78F : 1.05F, false);
        }
    }

    /**
     * Example: radius 4 gives an amethyst ring of radius 4, a cyan ring of radius 2.88 raised 1.4,
     * and debris spread 0.8; height and spread are capped at 1.5.
     */
    private static void burst(ClientLevel level, Vec3 center, double radius) {
        ring(level, center.m_82520_(0.0D, 0.15D, 0.0D), radius, AMETHYST, 32);
        ring(level, center.m_82520_(0.0D, Math.min(1.5D, radius * 0.35D), 0.0D),
                radius * 0.72D, PALE_CYAN, 24);
        blockBurst(level, center, 42, Math.min(1.5D, radius * 0.20D));
        level.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.15F, 0.72F, false);
    }

    // Sunflower (golden-angle) spread of debris from the block under the center.
    private static void blockBurst(ClientLevel level, Vec3 center, int count,
                                   double spread) {
        // The block 0.1 below the center supplies the debris texture; air falls back to slate
        // dust.
        BlockPos floor = BlockPos.m_274561_(center.f_82479_, center.f_82480_ - 0.1D,
                center.f_82481_);
        BlockState state = level.m_8055_(floor);
        ParticleOptions particle = state.m_60795_() ? SLATE
                : new BlockParticleOption(ParticleTypes.f_123794_, state);
        for (int i = 0; i < count; i++) {
            // The golden angle in radians (about 137.5 degrees), so consecutive particles never
            // line up.
            double angle = i * 2.399963229728653D;
            // The square root spreads particles evenly over the disc area; count 4 with spread 1
            // gives radii 0.354, 0.612, 0.791, 0.935. Outer particles also rise faster.
            double radius = spread * Math.sqrt((i + 0.5D) / count);
            level.m_7106_(particle, center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_ + 0.12D, center.f_82481_ + Math.sin(angle) * radius,
                    Math.cos(angle) * 0.08D, 0.08D + radius * 0.09D,
                    Math.sin(angle) * 0.08D);
        }
    }

    /**
     * Evenly spaced particles on a horizontal circle with a slight upward drift; a count of 0
     * spawns nothing.
     */
    private static void ring(ClientLevel level, Vec3 center, double radius,
                             ParticleOptions particle, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count;
            level.m_7106_(particle, center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_, center.f_82481_ + Math.sin(angle) * radius,
                    0.0D, 0.01D, 0.0D);
        }
    }

    /**
     * Spawns count + 1 particles, including both ends, so a count of 7 puts 8 dots along the line.
     */
    private static void line(ClientLevel level, Vec3 from, Vec3 to,
                             ParticleOptions particle, int count) {
        for (int i = 0; i <= count; i++) {
            Vec3 p = from.m_165921_(to, (double) i / count);
            level.m_7106_(particle, p.f_82479_, p.f_82480_, p.f_82481_,
                    0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * A horizontal ring whose particles alternate between the bottom and top heights by index
     * parity, hinting at a box outline.
     */
    private static void cuboid(ClientLevel level, Vec3 center, double radius,
                               double halfHeight, ParticleOptions particle, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count;
            double y = center.f_82480_ + ((i & 1) == 0 ? -halfHeight : halfHeight);
            level.m_7106_(particle, center.f_82479_ + Math.cos(angle) * radius, y,
                    center.f_82481_ + Math.sin(angle) * radius, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Draws one block model centered on a world position. Callers pass yaw in degrees and pitch in
     * radians.
     */
    private static void renderBlock(RenderLevelStageEvent event,
                                    MultiBufferSource.BufferSource buffers,
                                    BlockState state, Vec3 position,
                                    float scaleX, float scaleY, float scaleZ,
                                    float yaw, float pitch) {
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        // Push and pop bracket the transforms, so each call leaves the shared pose stack as it
        // found it.
        pose.m_85836_();
        // Translating by the camera position makes the model camera-relative, as this render stage
        // expects.
        pose.m_85837_(position.f_82479_ - camera.f_82479_,
                position.f_82480_ - camera.f_82480_,
                position.f_82481_ - camera.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252961_(pitch));
        // Rotation and scale come before the -0.5 shift, so the unit block model turns and scales
        // about its own center instead of a corner.
        pose.m_85841_(scaleX, scaleY, scaleZ);
        pose.m_85837_(-0.5D, -0.5D, -0.5D);
        // The light value comes from the level at the block position, with a fixed value when no
        // level exists.
        int light = minecraft.f_91073_ == null ? 0xF000F0
                : LevelRenderer.m_109541_(minecraft.f_91073_,
                BlockPos.m_274446_(position));
        minecraft.m_91289_().renderSingleBlock(state, pose, buffers, light,
                OverlayTexture.f_118083_, ModelData.EMPTY, null);
        pose.m_85849_();
    }

    /**
     * Plain arithmetic mean of the panel's vertices.
     */
    private static Vec3 average(AxisCombatData.StompPanel panel) {
        Vec3 sum = Vec3.f_82478_;
        for (Vec3 vertex : panel.vertices()) sum = sum.m_82549_(vertex);
        return sum.m_82490_(1.0D / panel.vertices().size());
    }

    /**
     * Smoothstep 3t² - 2t³: maps 0, 0.5 and 1 to themselves with zero slope at both ends; callers
     * keep t within 0..1.
     */
    private static double smooth(double t) {
        return t * t * (3.0D - 2.0D * t);
    }

    // Forget all effects when the client switches to another level.
    private static void ensureLevel(ClientLevel level) {
        // A reference comparison, so even an equal-looking new level object clears ACTIVE.
        if (ownerLevel != level) {
            ACTIVE.clear();
            ownerLevel = level;
        }
    }

    /**
     * Everything the client knows about one combat instance; the plans are replaced whole by newer
     * messages.
     */
    private static final class VisualState {
        /**
         * Highest event index accepted so far; the receive handler uses it to drop live events
         * that are duplicates or out of order.
         */
        long lastEvent;
        long lastSeenTick;
        /**
         * Zero means no end is scheduled; tick removes the state once the current tick passes a
         * positive value.
         */
        long endTick;
        AxisCombatData.RiftPlan rift;
        AxisCombatData.RiftPhase riftPhase = AxisCombatData.RiftPhase.WAVE_ONE;
        AxisCombatData.FistPlan fist;
        AxisCombatData.StompPlan stomp;
        AxisCombatData.BarrierPlan barrier;
        AxisCombatData.WallState wallState = AxisCombatData.WallState.DEPLOYING;
        AxisCombatData.EntityRef turret;
        AxisCombatData.TurretState turretState =
                AxisCombatData.TurretState.EMERGING;
        long turretExpireAt;
        AxisCombatData.GravityPlan gravity;
        AxisCombatData.GravityPhase gravityPhase =
                AxisCombatData.GravityPhase.THROWN;
        AxisCombatData.EntityRef gravitySphere;
        /**
         * Insertion order decides which 160 samples the rewritten plan lists; keys are packed
         * block positions.
         */
        final Map<Long, FlyingSample> gravitySamples = new LinkedHashMap<>();
        /**
         * Grows with each gravity impact; renderGravityShards removes shards older than 22 ticks.
         */
        final List<GravityShard> gravityShards = new ArrayList<>();
    }

    /**
     * A sample with the tick its flight began; age is measured from startTick.
     */
    private record FlyingSample(AxisCombatData.GravitySample sample,
                                long startTick) {}

    /**
     * A thrown block: start position and velocity per tick from the impact, start tick for age,
     * and a spin factor multiplied by age.
     */
    private record GravityShard(AxisCombatData.GravitySample sample, Vec3 start,
                                Vec3 velocity, long startTick, float spin) {}

    /**
     * The floor block found by findSurface, its state, and the world height of its collision top.
     */
    private record SurfaceSample(BlockPos floor, BlockState state, double y) {}
}
