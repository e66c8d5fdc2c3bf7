/*
 * Turns Axis combat packets into client-side visuals. Each received event updates a VisualState
 * held in ACTIVE and keyed by the header's instance id. Stored plans then drive two things:
 * particle animations on each client tick, and block models drawn in the AFTER_PARTICLES render
 * stage. One-shot bodies spawn particles and sounds at once. All states belong to the single
 * ClientLevel held in ownerLevel, so a different level, a logout or an ended or silent instance
 * discards them. Gravity visuals are seeded through mix64 from the plan seed and each sample's
 * position key, so the public gravity helpers give the same layout to every caller.
 */
package com.renvivel.goeticlegacy.client.axis;

import com.Polarice3.Goety.client.render.ModRenderType;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.renvivel.goeticlegacy.client.axis.gravity.AxisCrystalSlamMaterial;
import com.renvivel.goeticlegacy.client.axis.gravity.AxisGravityAssemblyMotion;
import com.renvivel.goeticlegacy.client.axis.rift.AxisRiftCameraEffects;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.axis.AxisRiftWaveGeometry;
import com.renvivel.goeticlegacy.common.entity.axis.AxisGravityCoreEntity;
import com.renvivel.goeticlegacy.common.particle.DustCloudParticleOption;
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
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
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
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Registered on the Forge client-side event bus. All handlers are static and share the static
 * ACTIVE map and ownerLevel, and the private constructor keeps the class from being instantiated.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class AxisCombatEffects {
    /**
     * Upper bound, in ticks, on a gravity block's flight. mergeGravitySamples clamps the arrival
     * tick to birth plus between 1 and 54 ticks, capped by attractEndTick. For birth 100:
     * attractEndTick 130 gives arrival 130, attractEndTick 200 gives 154, and attractEndTick 90
     * gives 101. gravityVortexPosition uses the full 54 ticks.
     */
    private static final double GRAVITY_FLIGHT_TICKS = 54.0;
    /**
     * Turn rate of the whole gravity cluster. gravityBodyYaw wraps every 180 ticks, so at 2
     * degrees per tick the cluster makes exactly one full turn per cycle. The same rate is added
     * to each flying block's own yaw in gravityFlightYaw.
     */
    private static final float GRAVITY_BODY_DEGREES_PER_TICK = 2.0F;
    /**
     * Uniform scale for blocks flying during attraction, returned through gravityBlockScale so
     * other code can match it.
     */
    private static final float GRAVITY_BLOCK_SCALE = 0.68F;

    /**
     * Shared dust colours reused by every particle spawn in this class. SLATE and AMETHYST are the
     * two body colours, and PALE_CYAN and GOLD are accents.
     */
    private static final DustParticleOptions SLATE = new DustParticleOptions(new Vector3f(0.11F, 0.13F, 0.17F), 1.20F);
    private static final DustParticleOptions AMETHYST = new DustParticleOptions(new Vector3f(0.58F, 0.36F, 0.86F), 1.05F);
    private static final DustParticleOptions PALE_CYAN = new DustParticleOptions(new Vector3f(0.82F, 0.97F, 1.0F), 0.80F);
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(0.95F, 0.66F, 0.16F), 0.85F);
    /**
     * One VisualState per combat instance id. Entries are created on the first packet for an id.
     * They are removed on TRACKING_LOST, after the end grace period, after 240 ticks of silence
     * without a tracked turret, or when the level changes or the player logs out. HashMap
     * iteration order is not fixed, so no effect may depend on the order of instances.
     */
    private static final Map<UUID, VisualState> ACTIVE = new HashMap<>();
    /**
     * Level that every entry in ACTIVE belongs to, compared by identity in ensureLevel. The
     * render-time crystal checks also use it to look up the gravity core entity.
     */
    private static ClientLevel ownerLevel;

    private AxisCombatEffects() {
    }

    /**
     * Applies one combat event. Packets are dropped when there is no level or the header's
     * dimension differs from the current level's. Otherwise the event is routed by body type: plan
     * bodies replace the stored plan, state bodies update fields, and the rest spawn one-shot
     * particles and sounds.
     */
    @SubscribeEvent public static void receive(PacketAxisCombat.Received event) {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null
                || !level.m_46472_().m_135782_().equals(event.message.header().dimension())) return;
        ensureLevel(level);
        AxisCombatData.Header header = event.message.header();
        AxisCombatData.Body body = event.message.body();
        // The state is created before the TRACKING_LOST check, so a TRACKING_LOST for an unknown
        // id creates an entry and removes it straight away.
        VisualState state = ACTIVE.computeIfAbsent(header.instanceId(), ignored -> new VisualState());
        // TRACKING_LOST is handled ahead of the eventIndex check. It therefore removes the
        // instance even when it arrives out of order, and it skips the 8-tick grace period that
        // other End reasons get.
        if (body instanceof AxisCombatData.End end && end.reason() == AxisCombatData.Reason.TRACKING_LOST) {
            state.slamDanger.clear();
            ACTIVE.remove(header.instanceId());
            return;
        }
        // Live events whose index is not newer than lastEvent are treated as duplicates or stale
        // and ignored. Snapshots bypass the check so replays can rebuild state. With lastEvent 5,
        // a live event 5 is dropped and event 6 is applied. A snapshot with index 3 is applied,
        // but the max below keeps lastEvent at 5.
        if (!header.snapshot() && header.eventIndex() <= state.lastEvent) return;
        state.lastEvent = Math.max(state.lastEvent, header.eventIndex());
        // Refreshing lastSeenTick on every accepted event keeps the 240-tick silence timeout in
        // tick from removing an instance that is still sending.
        state.lastSeenTick = level.m_46467_();
        // A RiftWave is ignored inside a snapshot, so replayed state never re-spawns the debris
        // and camera record of a wave that already played.
        if (body instanceof AxisCombatData.RiftPlan plan) state.rift = plan;
        else if (body instanceof AxisCombatData.RiftState change) {
            state.riftPhase = change.phase();
        }
        else if (body instanceof AxisCombatData.RiftWave wave && !header.snapshot()) riftWave(level, state.rift, wave);
        else if (body instanceof AxisCombatData.FistPlan plan) state.fist = plan;
        else if (body instanceof AxisCombatData.StompPlan plan) state.stomp = plan;
        else if (body instanceof AxisCombatData.BarrierPlan plan) state.barrier = plan;
        else if (body instanceof AxisCombatData.BarrierState change) barrierState(level, state, change);
        else if (body instanceof AxisCombatData.FistImpact impact) fistImpact(level, impact);
        else if (body instanceof AxisCombatData.StompCenter center) stompCenter(level, center);
        else if (body instanceof AxisCombatData.StompImpact impact) stompImpact(level, state.stomp, impact);
        else if (body instanceof AxisCombatData.BarrierClamp clamp) barrierClamp(level, state.barrier, clamp);
        else if (body instanceof AxisCombatData.Burst burst) burst(level, burst.center(), burst.radius());
        else if (body instanceof AxisCombatData.StoneSplit split) stoneSplit(level, split);
        else if (body instanceof AxisCombatData.TurretBind bind) {
            // The turret reference lets tick keep this instance alive while the entity is present,
            // and lets isAxisTurret recognise it. The state and expiry are stored alongside it.
            state.turret = bind.turret();
            state.turretState = bind.state();
            state.turretExpireAt = bind.expireAt();
        } else if (body instanceof AxisCombatData.TurretStateUpdate update) {
            state.turretState = update.state();
            state.turretExpireAt = update.expireAt();
        } else if (body instanceof AxisCombatData.GravityPlan plan) {
            // A new gravity plan replaces the old one. When a presentation is attached,
            // crystalGravity follows its crystal flag, which can set it true or false. Without a
            // presentation the flag keeps its value and can still be latched from the core entity.
            state.gravity = plan;
            if (plan.presentation() != null) state.crystalGravity = plan.presentation().crystal();
            state.gravityPhase = plan.phase();
            state.gravitySphere = plan.sphere();
            // Samples from a plan are dated no later than the current tick. With phaseSince 500
            // and the level at 480, they are born at 480. The false flag means plans, including
            // snapshots, never play the lift cue.
            mergeGravitySamples(
                    state,
                    plan.visualSamples(),
                    Math.min(level.m_46467_(), plan.phaseSince()),
                    level,
                    false
            );
        } else if (body instanceof AxisCombatData.GravityStage stage) {
            // changedPhase is read before the phase is overwritten, because the plan rebuild below
            // uses it to decide whether phaseSince moves.
            boolean changedPhase = state.gravityPhase != stage.phase();
            state.gravityPhase = stage.phase();
            if (stage.sphere() != null) state.gravitySphere = stage.sphere();
            // Stage samples do play the lift cue, but only for positions not stored before.
            // Merging runs before the rebuild below, so that rebuild sees the merged sample list
            // in plan.visualSamples().
            mergeGravitySamples(state, stage.samples(), stage.stageTick(), level, true);
            if (state.gravity != null) {
                AxisCombatData.GravityPlan plan = state.gravity;
                // The plan record is rebuilt to carry the stage phase. phaseSince moves to
                // stageTick only on an actual phase change, so repeated stages in the same phase
                // keep the timer that gravityAssemblyScale measures from.
                state.gravity = new AxisCombatData.GravityPlan(
                        plan.core(), plan.sphere(), plan.anchor(), plan.radius(), plan.mode(),
                        stage.phase(), changedPhase ? stage.stageTick() : plan.phaseSince(),
                        plan.thrownTick(), plan.attractEndTick(), plan.seed(),
                        plan.visualSamples(), plan.presentation()
                );
            }
        } else if (body instanceof AxisCombatData.GravityImpact impact) {
            // An impact ends slam-danger tracking and re-checks the crystal flag. Shard sizes,
            // counts, colours and the ground burst below all depend on that flag.
            state.slamDanger.clear();
            crystalGravity(state, level);

            // Snapshot replays do not bring back the impact shell.
            if (!header.snapshot() && state.gravity != null && state.gravity.presentation() != null) {
                state.gravityImpact = impact;
            }
            // Shards are built from the stored samples before the stored plan changes. The count
            // is capped for a boss presentation.
            spawnGravityShards(state, impact);
            // The ground burst is skipped for crystal gravity. With a presentation it uses 10
            // particles, otherwise 64. Its spread is 0.30 times the radius, capped at 2.4: radius
            // 5 gives 1.5 and radius 10 gives 2.4.
            if (!state.crystalGravity) blockBurst(level,
                    impact.center(), state.gravity != null && state.gravity.presentation() != null ? 10 : 64,
                    Math.min(2.4D, impact.radius() * 0.30D));
        } else if (body instanceof AxisCombatData.End end) {
            // For any reason other than COMPLETED, the impact shell is cut short; a completed
            // attack lets it finish. endTick sets an 8-tick grace period, and tick removes the
            // state on the first tick after it. An End at tick 1000 sets endTick 1008, and the
            // state goes at 1009.
            state.slamDanger.clear();
            if (end.reason() != AxisCombatData.Reason.COMPLETED) {
                state.gravityImpact = null;
            }
            state.endTick = level.m_46467_() + 8L;
        }
    }

    /**
     * Runs once per client tick, in the END phase only, and returns early when the client is
     * paused or there is no level. It expires instances, updates slam danger and spawns the
     * particle animations for the stored fist, stomp and barrier plans.
     */
    @SubscribeEvent public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null || minecraft.m_91104_()) return;
        ensureLevel(level);
        long now = level.m_46467_();
        Iterator<VisualState> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            VisualState state = iterator.next();
            // The turret is looked up by numeric id and then confirmed by UUID, so an unrelated
            // entity that reuses the id does not keep the instance alive.
            Entity tracked = state.turret == null ? null : level.m_6815_(state.turret.entityId());
            boolean trackedTurret = tracked != null
                    && tracked.m_20148_().equals(state.turret.entityUUID());
            // Because && binds tighter than ||, removal needs either an end that has passed
            // endTick, or no tracked turret together with more than 240 ticks of silence. With
            // lastSeenTick 1000 and no turret, the state is removed at 1241.
            if (state.endTick > 0L && now > state.endTick || !trackedTurret && now - state.lastSeenTick > 240L) {
                state.slamDanger.clear();
                iterator.remove();
                continue;
            }
            // Slam danger is updated only until an End arrives, since endTick stays 0 until then.
            // After that, only clear calls touch it.
            if (state.endTick == 0L) state.slamDanger.update(
                    state.gravity, state.gravityPhase, now);
            if (state.fist != null) animateFist(level, state.fist, now);
            if (state.stomp != null) animateStomp(level, state.stomp, now);
            if (state.barrier != null) animateBarrier(level, state.barrier, state.wallState, now);
        }
    }

    /**
     * Draws the block-model visuals of every instance. Drawing happens only in the AFTER_PARTICLES
     * stage and only when ACTIVE has entries.
     */
    @SubscribeEvent public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ACTIVE.isEmpty()) return;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        if (level == null) return;
        ensureLevel(level);
        long now = level.m_46467_();
        // The global projection matrix is replaced with the stage's own projection for these
        // draws. The saved copy is restored in finally, even if a draw throws.
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        try {
            RenderSystem.getProjectionMatrix().set(event.getProjectionMatrix());
            MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
            // rendered gathers the result of every draw call so the buffer source is flushed once
            // at the end, and only when at least one block or shell was emitted.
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
                // Shards and the shell are checked for every instance, including ones without a
                // plan. Their age checks decide what is visible, and these calls also prune
                // expired shards and shells.
                rendered |= renderGravityShards(event, buffers, state, now);
                rendered |= renderGravityShell(event, buffers, state, now);
            }
            if (rendered) buffers.m_109911_();
        } finally {
            RenderSystem.getProjectionMatrix().set(savedProjection);
        }
    }

    /**
     * Logging out drops every instance and the level binding. The next packet, tick or render
     * rebinds to whatever level exists then.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut ignored) {
        for (VisualState state : ACTIVE.values()) {
            state.slamDanger.clear();
        }
        ACTIVE.clear();
        ownerLevel = null;
    }

    /**
     * True when any active instance is bound to this exact entity, matched by both numeric id and
     * UUID. The cost grows with the number of active instances.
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
     * Finds the gravity plan whose sphere is this entity. The sphere reference from the latest
     * stage wins over the plan's own. A match can still return null when a stage has named the
     * sphere but no plan has arrived yet.
     */
    public static AxisCombatData.GravityPlan gravityPlan(Entity sphere) {
        for (VisualState state : ACTIVE.values()) {
            AxisCombatData.EntityRef ref = state.gravitySphere != null
                    ? state.gravitySphere
                    : state.gravity == null ? null : state.gravity.sphere();
            if (ref != null && ref.entityId() == sphere.m_19879_()
                    && ref.entityUUID().equals(sphere.m_20148_())) return state.gravity;
        }
        return null;
    }

    /**
     * Adds samples to gravitySamples, keyed by the long m_121878_ gives for each sample position.
     * A sample sent again keeps its first birth tick, so its flight does not restart, but its
     * motion path is rebuilt against the current plan. After merging, the stored plan is rebuilt
     * with up to 160 samples in first-seen order.
     */
    private static void mergeGravitySamples(
            VisualState state,
            List<AxisCombatData.GravitySample> samples,
            long startTick,
            ClientLevel level,
            boolean showLiftCue
    ) {
        // The crystal flag is refreshed first, so the lift cue below chooses amethyst dust or
        // block debris correctly.
        crystalGravity(state, level);
        for (AxisCombatData.GravitySample sample : samples) {
            long key = sample.position().m_121878_();
            FlyingSample previous = state.gravitySamples.get(key);
            // previous.startTick is reused when the position was seen before. Otherwise startTick
            // is used, which is the plan's clamped phaseSince or the stage tick, depending on the
            // caller.
            long birth = previous == null ? startTick : previous.startTick;

            AxisCombatData.GravityPlan plan = state.gravity;
            if (plan != null) {
                // The arrival tick is birth plus the time left until attractEndTick, clamped to
                // between 1 and 54 ticks. Birth 100 with attractEndTick 120 gives arrival 120.
                long arrival = birth + Math.max(1L, Math.min((long) GRAVITY_FLIGHT_TICKS,
                        plan.attractEndTick() - birth));
                AxisGravityAssemblyMotion.Path motion = AxisGravityAssemblyMotion.prepare(
                        plan.anchor(), gravityRotatedClusterOffset(
                                plan.radius(), plan.seed(), key, arrival),
                        Vec3.m_82512_(sample.position()), plan.seed(), key,
                        birth, plan.attractEndTick());
                state.gravitySamples.put(key, new FlyingSample(
                        sample, birth, motion));
            }
            // The lift cue plays only for samples not seen before.
            if (previous == null && showLiftCue) {
                // state.gravity is passed as is, so when no plan is stored the lift cue seeds its
                // hash without a plan seed.
                gravityLiftCue(level, sample, state.gravity, state.crystalGravity);
            }
        }
        if (state.gravity != null && !state.gravitySamples.isEmpty()) {
            AxisCombatData.GravityPlan plan = state.gravity;
            // The plan carries at most the first 160 samples in the LinkedHashMap's insertion
            // order. gravitySamples itself keeps every sample for rendering and shards.
            List<AxisCombatData.GravitySample> merged = state.gravitySamples.values().stream()
                    .map(FlyingSample::sample).limit(160).toList();
            state.gravity = new AxisCombatData.GravityPlan(
                    plan.core(), plan.sphere(), plan.anchor(), plan.radius(), plan.mode(),
                    state.gravityPhase, plan.phaseSince(), plan.thrownTick(),
                    plan.attractEndTick(), plan.seed(), merged, plan.presentation());
        }
    }

    /**
     * Draws the blocks flying toward the cluster, but only while the phase is ATTRACTING and a
     * plan exists. The number drawn is capped by gravitySphereBlockCount, taking the earliest-seen
     * samples first. Each block's slot is recomputed every frame, so the blocks chase a rotating
     * target.
     */
    private static boolean renderGravityAttraction(
            RenderLevelStageEvent event,
            MultiBufferSource.BufferSource buffers,
            VisualState state,
            long now
    ) {
        if (state.gravityPhase != AxisCombatData.GravityPhase.ATTRACTING || state.gravity == null) return false;
        boolean crystal = crystalGravity(state, ownerLevel);
        boolean rendered = false;
        double frameTick = now + event.getPartialTick();
        int index = 0;
        int limit = gravitySphereBlockCount(state.gravity.seed(), state.gravitySamples.size());
        for (FlyingSample flying : state.gravitySamples.values()) {
            // The cap is applied in first-seen order. With 50 samples and a variation of 24, only
            // the first 24 inserted are drawn.
            if (index++ >= limit) break;
            double age = frameTick - flying.startTick;
            // A sample dated after the current frame has not started its flight yet and is
            // skipped.
            if (age < 0.0D) continue;
            long sampleKey = flying.sample.position().m_121878_();
            // The slot is the anchor plus the seeded offset rotated to this frame. motion.position
            // is given both the age and this moving target.
            Vec3 target = state.gravity.anchor().m_82549_(gravityRotatedClusterOffset(
                    state.gravity.radius(), state.gravity.seed(), sampleKey, frameTick));
            Vec3 position = flying.motion.position(age, target);
            BlockState block = Block.m_49803_(flying.sample.blockStateId());
            // An air state id would draw nothing, so it is replaced with a fixed block state so
            // the flight stays visible. The same substitution appears in the lift cue and in
            // shards.
            if (block.m_60795_()) block = Blocks.f_152550_.m_49966_();
            // Yaw and pitch are both scaled by the path's alignment at this age. An alignment of 0
            // draws the block unrotated, and 1 gives the full seeded yaw and pitch.
            renderBlock(event, buffers, block, position,
                    gravityBlockScale(), gravityBlockScale(), gravityBlockScale(),
                    gravityFlightYaw(state.gravity.seed(), sampleKey, flying.startTick,
                            age, flying.motion.alignment(age)),
                    (float) (gravityBlockPitch(state.gravity.seed(), sampleKey)
                            * flying.motion.alignment(age)), crystal);
            rendered = true;
        }
        return rendered;
    }

    /**
     * Latches crystalGravity to true once the plan's core entity is found with a matching UUID and
     * its crystal() is true. This method never sets the flag back to false. A null level or a
     * missing entity leaves the flag as it was.
     */
    private static boolean crystalGravity(VisualState state, ClientLevel level) {
        if (!state.crystalGravity && state.gravity != null && level != null) {
            AxisCombatData.EntityRef ref = state.gravity.core();
            Entity entity = level.m_6815_(ref.entityId());
            if (entity instanceof AxisGravityCoreEntity core
                    && core.m_20148_().equals(ref.entityUUID()) && core.crystal()) {
                state.crystalGravity = true;
            }
        }
        return state.crystalGravity;
    }

    /**
     * Stateless version of a flying block's position for any caller. Birth is recovered as the
     * rounded frameTick minus age, and the flight always lasts 54 ticks. For frameTick 210.4 and
     * age 10.4, birth is 200 and arrival is 254.
     */
    public static Vec3 gravityVortexPosition(
            Vec3 anchor, double radius, long seed, long sampleKey, Vec3 source,
            double age, double frameTick
    ) {
        long birth = Math.round(frameTick - age);
        AxisGravityAssemblyMotion.Path motion = AxisGravityAssemblyMotion.prepare(anchor,
                gravityRotatedClusterOffset(radius, seed, sampleKey, birth + GRAVITY_FLIGHT_TICKS),
                source, seed, sampleKey, birth, birth + (long) GRAVITY_FLIGHT_TICKS);
        return motion.position(age, anchor.m_82549_(
                gravityRotatedClusterOffset(radius, seed, sampleKey, frameTick)));
    }

    /**
     * Starts from the seeded yaw at the birth tick and adds 2 degrees per tick of age, then scales
     * everything by alignment. At age 10 the turn adds 20 degrees before scaling.
     */
    private static float gravityFlightYaw(
            long seed, long key, long birth, double age, double alignment
    ) {
        return (float) ((gravityBlockYaw(seed, key, birth) + age * GRAVITY_BODY_DEGREES_PER_TICK)
                * alignment);
    }

    /**
     * Spawns six particles in a seeded ring just above the sample's block, plus one extra particle
     * rising from the centre. Crystal gravity uses amethyst dust and otherwise uses debris of the
     * sample's block, with air replaced as elsewhere.
     */
    private static void gravityLiftCue(ClientLevel level, AxisCombatData.GravitySample sample,
            AxisCombatData.GravityPlan plan, boolean crystal) {
        BlockState state = Block.m_49803_(sample.blockStateId());
        if (state.m_60795_()) state = Blocks.f_152550_.m_49966_();
        Vec3 surface = Vec3.m_82539_(sample.position()).m_82520_(0.0, 1.02, 0.0);
        long hash = mix64(sample.position().m_121878_() ^ (plan == null ? 0L : plan.seed()));
        // Ten hash bits give a start angle: 0 maps to 0 and 1023 to a full turn, so rings for
        // different blocks are rotated differently.
        double phase = ((hash >>> 17) & 1023L) / 1023.0D * Math.PI * 2.0D;
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.f_123794_, state);
        for (int i = 0; i < 6; i++) {
            double angle = phase + Math.PI * 2.0D * i / 6.0D;
            // Each particle reads its own three hash bits. Spread ranges from 0.12 to 0.246 and
            // horizontal speed from 0.025 to 0.067, while upward speed cycles through three fixed
            // steps by index.
            double spread = 0.12D + ((hash >>> (i + 3)) & 7L) * 0.018D;
            double speed = 0.025D + ((hash >>> (i + 11)) & 7L) * 0.006D;
            level.m_7106_(crystal ? AMETHYST : debris,
                    surface.f_82479_ + Math.cos(angle) * spread, surface.f_82480_,
                    surface.f_82481_ + Math.sin(angle) * spread, Math.cos(angle) * speed,
                    0.075D + (i % 3) * 0.018D, Math.sin(angle) * speed);
        }
        level.m_7106_(ParticleTypes.f_123759_, surface.f_82479_, surface.f_82480_ + 0.04D, surface.f_82481_,
                0.0D, 0.035D, 0.0D);
    }

    /**
     * Launches a shard from each stored sample at its rotated slot at the impact tick, measured
     * from a sphere centre one radius above the impact centre. A boss presentation throws shards
     * horizontally with a fixed lift. Otherwise they go along the full outward direction with a
     * seeded extra lift.
     */
    private static void spawnGravityShards(VisualState state, AxisCombatData.GravityImpact impact) {
        if (state.gravity == null) return;
        Vec3 sphereCenter = impact.center().m_82520_(0.0, state.gravity.radius(), 0.0);
        boolean boss = state.gravity.presentation() != null;
        int count = 0;
        for (AxisCombatData.GravitySample sample : state.gravitySamples.values().stream()
                .map(FlyingSample::sample).toList()) {
            // Boss presentation caps the number of ejected shards.
            if (boss && count++ >= (state.crystalGravity ? 8 : 10)) break;
            long hash = mix64(sample.position().m_121878_() ^ state.gravity.seed());
            Vec3 start = sphereCenter.m_82549_(gravityRotatedClusterOffset(state.gravity.radius(),
                    state.gravity.seed(), sample.position().m_121878_(),
                    impact.impactTick()));
            Vec3 out = start.m_82546_(sphereCenter);
            // A slot at the sphere centre has no outward direction, so it is sent straight up
            // instead of normalising a zero vector.
            if (out.m_82556_() < 1.0E-5D) out = new Vec3(0.0D, 1.0D, 0.0D);
            // Base speed ranges from 0.12 to 0.32. At the maximum, a crystal boss shard moves
            // 0.496 horizontally and a non-crystal boss shard 0.272.
            double speed = 0.12D + (((hash >>> 18) & 255L) / 255.0D) * 0.20D;
            Vec3 velocity = boss
                    ? new Vec3(out.f_82479_, 0.0D, out.f_82481_).m_82541_()
                            .m_82490_(state.crystalGravity ? speed * 1.55D : speed * 0.85D)
                            .m_82520_(0.0D, state.crystalGravity ? 0.08D : 0.11D, 0.0D)
                    : out.m_82541_().m_82490_(speed).m_82520_(0.0D, 0.12D
                            + (((hash >>> 31) & 127L) / 127.0D) * 0.18D, 0.0D);
            // The spin is a seeded value from 0 to 28 that renderGravityShards multiplies by age,
            // so each shard tumbles at its own rate.
            state.gravityShards.add(new GravityShard(sample, start, velocity,
                    impact.impactTick(), (((hash >>> 42) & 255L) / 255.0F) * 28.0F));
        }
    }

    /**
     * Draws the shards along a ballistic path and removes each shard once its age passes the
     * lifetime: 12 ticks for a crystal boss, 16 for another boss, 22 otherwise. Expired shards are
     * pruned only here, during rendering.
     */
    private static boolean renderGravityShards(
            RenderLevelStageEvent event, MultiBufferSource.BufferSource buffers,
            VisualState state, long now
    ) {
        boolean rendered = false;
        boolean crystal = crystalGravity(state, ownerLevel);
        boolean boss = state.gravity != null && state.gravity.presentation() != null;
        int lifetime = boss ? (crystal ? 12 : 16) : 22;
        double frame = now + event.getPartialTick();
        Iterator<GravityShard> iterator = state.gravityShards.iterator();
        while (iterator.hasNext()) {
            GravityShard shard = iterator.next();
            double age = frame - shard.startTick();
            if (age < 0.0D) continue;
            if (age > lifetime) {
                iterator.remove();
                continue;
            }
            Vec3 position = shard.start().m_82549_(shard.velocity().m_82490_(age))
                    .m_82520_(0.0D, -(boss && crystal ? 0.009D : 0.018D) * age * age, 0.0D);
            BlockState block = Block.m_49803_(shard.sample().blockStateId());
            if (block.m_60795_()) block = Blocks.f_152550_.m_49966_();
            // Size shrinks linearly and never reaches zero inside the lifetime, because the
            // divisor is lifetime + 2. With lifetime 22 at age 11, the scale is 0.58 × (1 − 11/24)
            // ≈ 0.314.
            float scale = (float) ((boss && crystal ? 0.38D : 0.58D)
                    * (1.0D - age / (lifetime + 2.0D)));
            renderBlock(event, buffers, block, position, scale, scale, scale,
                    shard.spin() * ((float) age + 1.0F),
                    shard.spin() * 0.61F * ((float) age + 1.0F), crystal);
            rendered = true;
        }
        return rendered;
    }

    // 64-bit hash finalizer used for deterministic per-sample variation.
    private static long mix64(long value) {
        // Every seeded layout, count and angle here depends on these exact shifts and constants.
        // Changing any of them moves every block, shard and particle to new positions.
        value ^= value >>> 33; value *= 0xff51afd7ed558ccdL;
        value ^= value >>> 33; value *= 0xc4ceb9fe1a85ec53L;
        return value ^ (value >>> 33);
    }

    /**
     * Gives a seeded point inside a ball of 0.84 × radius. u and the angle choose a direction, and
     * the cube root of a uniform value spreads points evenly through the volume rather than
     * packing them near the centre. Sixteen u bits of 0 give u = −1 and all ones give u = 1. Fill
     * bits of 0 give the centre and all ones give 0.84 × radius.
     */
    public static Vec3 gravityClusterOffset(double radius, long seed, long sampleKey) {
        long hash = mix64(seed ^ sampleKey);
        double u = ((hash >>> 11) & 0xFFFFL) / 32767.5D - 1.0D;
        double angle = ((hash >>> 27) & 0xFFFFL) / 65535.0D * Math.PI * 2.0D;
        double horizontal = Math.sqrt(Math.max(0.0D, 1.0D - u * u));
        double fill = Math.cbrt(((hash >>> 43) & 0xFFFFL) / 65535.0D) * radius * 0.84D;
        return new Vec3(Math.cos(angle) * horizontal * fill, u * fill,
                Math.sin(angle) * horizontal * fill);
    }

    /**
     * Rotates the seeded offset about the vertical axis by the shared body yaw, keeping its
     * height. Every sample of a plan therefore turns together. At frameTick 45 the yaw is 90
     * degrees, and (1, 0, 0) becomes (0, 0, 1).
     */
    public static Vec3 gravityRotatedClusterOffset(
            double radius, long seed, long sampleKey, double frameTick
    ) {
        Vec3 point = gravityClusterOffset(radius, seed, sampleKey);
        double angle = Math.toRadians(gravityBodyYaw(frameTick));
        double cosine = Math.cos(angle), sine = Math.sin(angle);
        return new Vec3(point.f_82479_ * cosine - point.f_82481_ * sine, point.f_82480_,
                point.f_82479_ * sine + point.f_82481_ * cosine);
    }

    /**
     * A seeded vertical bob for a core, derived from the two halves of its UUID. Amplitude ranges
     * from 0.035 to 0.095, the angular rate from 0.065 to 0.105 per tick, and the phase over a
     * full turn.
     */
    public static double gravityCoreFloat(UUID coreId, double frameTick) {
        long hash = mix64(coreId.getMostSignificantBits() ^ coreId.getLeastSignificantBits());
        double amplitude = 0.035D + ((hash >>> 8) & 31L) / 31.0D * 0.060D;
        double frequency = 0.065D + ((hash >>> 17) & 31L) / 31.0D * 0.040D;
        double phase = ((hash >>> 26) & 1023L) / 1023.0D * Math.PI * 2.0D;
        return Math.sin(frameTick * frequency + phase) * amplitude;
    }

    /**
     * A seeded spin angle that grows without limit at 1.25 to 2.6 per tick. The lowest hash bit
     * picks the direction.
     */
    public static float gravityCoreSpin(UUID coreId, double frameTick) {
        long hash = mix64(coreId.getMostSignificantBits() ^ coreId.getLeastSignificantBits());
        float speed = 1.25F + ((hash >>> 40) & 31L) / 31.0F * 1.35F;
        float direction = (hash & 1L) == 0L ? 1.0F : -1.0F;
        return direction * (float) frameTick * speed;
    }

    /**
     * Two hash bits add 0 to 3, so a core gets 5 to 8 blocks depending only on its UUID.
     */
    public static int gravityCoreBlockCount(UUID coreId) {
        long hash = mix64(coreId.getMostSignificantBits() ^ coreId.getLeastSignificantBits());
        return 5 + (int) ((hash >>> 33) & 3L);
    }

    /**
     * Masking with 23 keeps bits 0, 1, 2 and 4, so the preview count lands in 72–79 or 88–95 and
     * never between.
     */
    public static int gravitySphereBlockCount(long seed, int sampleCount) {
        // Without samples, a seeded preview count; otherwise at most the available samples.
        if (sampleCount <= 0) return 72 + (int) ((mix64(seed) >>> 29) & 23L);
        // Masking with 8 keeps a single bit, so variation is exactly 24 or 32. With 100 samples,
        // 24 or 32 blocks are drawn; with 12 samples, all 12 are drawn.
        int variation = 24 + (int) ((mix64(seed ^ 0x6A09E667F3BCC909L) >>> 24) & 8L);
        return Math.min(sampleCount, variation);
    }

    /**
     * Scale is 1 except in the ASSEMBLED phase for a plan with no visual samples. In that case it
     * grows from 0.72 to 1 over the 6 ticks after phaseSince, eased by smooth. Three ticks in
     * gives smooth(0.5) = 0.5, so the scale is 0.86.
     */
    public static float gravityAssemblyScale(AxisCombatData.GravityPlan plan, double frameTick) {
        if (plan == null || plan.phase() != AxisCombatData.GravityPhase.ASSEMBLED
                || !plan.visualSamples().isEmpty()) return 1.0F;
        double progress = smooth(Math.max(0.0D, Math.min(1.0D,
                (frameTick - plan.phaseSince()) / 6.0D)));
        return (float) (0.72D + 0.28D * progress);
    }

    public static float gravityBodyYaw(double frameTick) {
        double cycleTicks = 180.0D;
        // Java's % keeps the sign of frameTick, so negative ticks are shifted into the 0–180
        // range. −30 becomes 150, giving 300 degrees.
        double wrappedTick = frameTick % cycleTicks;
        if (wrappedTick < 0.0D) {
            wrappedTick += cycleTicks;
        }
        return (float) (wrappedTick * GRAVITY_BODY_DEGREES_PER_TICK);
    }

    /**
     * Adds a fixed per-sample offset of −35 to +35 degrees to the shared body yaw, so blocks in
     * the cluster do not all face the same way.
     */
    public static float gravityBlockYaw(long seed, long sampleKey, double frameTick) {
        long hash = mix64(seed ^ sampleKey);
        return gravityBodyYaw(frameTick)
                + (float) (((hash >>> 3) & 255L) / 255.0D * 70.0D - 35.0D);
    }

    /**
     * A fixed per-sample tilt of −18 to +18 degrees, returned in radians because renderBlock reads
     * pitch in radians.
     */
    public static float gravityBlockPitch(long seed, long sampleKey) {
        long hash = mix64(seed ^ sampleKey);
        return (float) Math.toRadians((((hash >>> 19) & 255L) / 255.0D * 36.0D) - 18.0D);
    }

    public static float gravityBlockScale() {
        return GRAVITY_BLOCK_SCALE;
    }

    /**
     * Spawns surface debris for one rift wave. Index 0 is timed from waveOneTick, and any other
     * index from waveTwoTick. Only activations 0 to 11 ticks after that start count, and progress
     * is (age + 1)/12, so age 0 gives 1/12 and age 11 gives 1. The camera effect is recorded only
     * inside that window.
     */
    private static void riftWave(ClientLevel level, AxisCombatData.RiftPlan plan, AxisCombatData.RiftWave wave) {
        if (plan == null) return;
        long start = wave.index() == 0 ? plan.waveOneTick() : plan.waveTwoTick();
        int age = (int) (wave.activationTick() - start);
        if (age < 0 || age >= 12) return;
        double progress = (age + 1.0) / 12.0;
        AxisRiftCameraEffects.recordWave(level, plan, wave);

        for (int laneId : wave.hitLanes()) {
            // Lane ids outside 0 to 20 are ignored before sampling the wave geometry.
            if (laneId < 0 || laneId >= 21) continue;
            Vec3 raw = AxisRiftWaveGeometry.sample(plan, laneId, progress, age);
            // The surface is searched from the plan centre's height, not the sample's own y. An
            // unloaded column or one with no usable block drops that lane.
            SurfaceSample surface = findSurface(level, raw, plan.center().f_82480_);
            if (surface == null) continue;

            BlockParticleOption debris = new BlockParticleOption(ParticleTypes.f_123794_, surface.state());
            // The wave index is shifted into the high bits, so the two waves at the same floor and
            // tick still get different debris.
            long hash = mix64(surface.floor().m_121878_()
                    ^ wave.activationTick() ^ ((long) wave.index() << 52));

            int count = wave.index() == 0 ? 2 : 3;
            for (int i = 0; i < count; i++) {
                // Each debris particle reads its own hash bits. The angle covers a full turn, the
                // offset radius ranges from 0.05 to 0.23, and the outward speed from 0.025 to
                // 0.07. The second wave rises faster.
                double angle = ((hash >>> (i * 9)) & 511L) / 511.0D * Math.PI * 2.0D;
                double radius = 0.05D + ((hash >>> (i * 7 + 5)) & 31L) / 31.0D * 0.18D;
                double speed = 0.025D + ((hash >>> (i * 5 + 19)) & 15L) / 15.0D * 0.045D;
                level.m_7106_(debris,
                        raw.f_82479_ + Math.cos(angle) * radius, surface.y() + 0.035D,
                        raw.f_82481_ + Math.sin(angle) * radius,
                        Math.cos(angle) * speed, 0.07D + i * 0.025D + wave.index() * 0.025D,
                        Math.sin(angle) * speed);
            }

            // Dust appears only where lane plus age is a multiple of 3, which thins the clouds
            // along the wave. Its colour is taken from the surface block at the floor position and
            // brightened first.
            if ((laneId + age) % 3 == 0) {
                int color = surface.state().m_284242_(level, surface.floor()).f_283871_;
                DustCloudParticleOption dust = new DustCloudParticleOption(
                        visibleTerrainColor(color), wave.index() == 0 ? 0.42F : 0.54F);
                level.m_7106_(dust, raw.f_82479_, surface.y() + 0.055D, raw.f_82481_,
                        0.0D, 0.035D, 0.0D);
            }
        }
    }

    /**
     * Brightens dark colours so the strongest channel reaches 0.32, keeping the hue; brighter
     * colours are copied unchanged. The 0.04 floor caps the boost at 8 times. A strongest channel
     * of 0.1 is scaled by 3.2, and each channel is clipped at 1.
     */
    private static Vector3f visibleTerrainColor(int color) {
        Vector3f rgb = Vec3.m_82501_(color).m_252839_();
        float max = Math.max(rgb.x, Math.max(rgb.y, rgb.z));
        if (max >= 0.32F) return new Vector3f(rgb);
        float scale = 0.32F / Math.max(0.04F, max);
        return new Vector3f(
                Math.min(1.0F, rgb.x * scale),
                Math.min(1.0F, rgb.y * scale),
                Math.min(1.0F, rgb.z * scale)
        );
    }

    /**
     * Draws each split direction as a line of 8 particles from the split position to its tip.
     * Generation 1 uses amethyst and reaches 1.45 along the direction, and other generations use
     * slate and reach 1.0. The first tip is gold and the rest are pale cyan. The sound's pitch is
     * lower for generation 1.
     */
    private static void stoneSplit(ClientLevel level, AxisCombatData.StoneSplit split) {
        ParticleOptions body = split.generation() == 1 ? AMETHYST : SLATE;
        for (int i = 0; i < split.directions().size(); i++) {
            Vec3 direction = split.directions().get(i);
            Vec3 tip = split.position().m_82549_(direction.m_82490_(split.generation() == 1 ? 1.45D : 1.0D));
            line(level, split.position(), tip, body, 7);
            level.m_7106_(i == 0 ? GOLD : PALE_CYAN, tip.f_82479_, tip.f_82480_, tip.f_82481_, 0.0D, 0.0D, 0.0D);
        }
        level.m_7785_(split.position().f_82479_, split.position().f_82480_, split.position().f_82481_,
                SoundEvents.f_11726_, SoundSource.PLAYERS, 0.85F, split.generation() == 1 ? 0.72F : 1.05F, false);
    }

    /**
     * Scans the column at the point's x and z from one block above fallbackY down to six below. It
     * returns null as soon as a position is not loaded, and skips positions whose shape is empty
     * or whose state fails the second check. The first accepted position gives a y equal to its
     * block y plus the shape's extent read on the Y axis.
     */
    private static SurfaceSample findSurface(ClientLevel level, Vec3 point, double fallbackY) {
        BlockPos origin = BlockPos.m_274561_(point.f_82479_, fallbackY, point.f_82481_);
        for (int dy = 1; dy >= -6; dy--) {
            BlockPos floor = origin.m_7918_(0, dy, 0);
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
     * Draws particle outlines for fist strikes 1 to 6 ticks before activation. The outline slides
     * from visualStart toward visualEnd: at lead 6 progress is 0, and at lead 1 it is smooth(5/6)
     * ≈ 0.926. FINAL strikes use a narrower, taller amethyst outline.
     */
    private static void animateFist(ClientLevel level, AxisCombatData.FistPlan plan, long now) {
        for (AxisCombatData.FistNode node : plan.nodes()) {
            for (AxisCombatData.Strike strike : node.stages()) {
                long lead = strike.activationTick() - now;
                if (lead < 1L || lead > 6L) continue;
                double progress = 1.0D - lead / 6.0D;
                Vec3 center = strike.visualStart().m_165921_(strike.visualEnd(), smooth(progress));
                ParticleOptions body = strike.stage() == AxisCombatData.FistStage.FINAL ? AMETHYST : SLATE;
                cuboid(level, center, strike.stage() == AxisCombatData.FistStage.FINAL ? 0.65D : 0.9D,
                        strike.stage() == AxisCombatData.FistStage.FINAL ? 1.3D : 0.55D, body, 12);
                level.m_7106_(PALE_CYAN, center.f_82479_, center.f_82480_ + 0.15D, center.f_82481_, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Draws fist blocks from 6 ticks before activation until 4 ticks after, using the partial tick
     * for smooth motion. Before impact the blocks ease along the path. After impact they stay at
     * the end and shrink by retreat, which is 0.5 at lead −2. Yaw faces the travel direction, from
     * atan2 of x over z in degrees.
     */
    private static boolean renderFists(RenderLevelStageEvent event, MultiBufferSource.BufferSource buffers,
                                       AxisCombatData.FistPlan plan, long now) {
        boolean rendered = false;
        for (AxisCombatData.FistNode node : plan.nodes()) {
            for (AxisCombatData.Strike strike : node.stages()) {
                double lead = strike.activationTick() - (now + event.getPartialTick());
                if (lead < -4.0D || lead > 6.0D) continue;
                double progress = lead > 0.0D ? smooth(1.0D - lead / 6.0D) : 1.0D;
                double retreat = lead < 0.0D ? Math.max(0.0D, 1.0D + lead / 4.0D) : 1.0D;
                Vec3 center = strike.visualStart().m_165921_(strike.visualEnd(), progress);
                Vec3 travel = strike.visualEnd().m_82546_(strike.visualStart());
                float yaw = (float) Math.toDegrees(Math.atan2(travel.f_82479_, travel.f_82481_));
                // A FINAL strike stacks three blocks 0.72 apart, with a different block in the
                // middle. Other stages overlap a wide flat block with a narrower one raised
                // slightly.
                if (strike.stage() == AxisCombatData.FistStage.FINAL) {
                    for (int i = 0; i < 3; i++) {
                        BlockState block = i == 1 ? Blocks.f_152490_.m_49966_() : Blocks.f_152555_.m_49966_();
                        renderBlock(event, buffers, block, center.m_82520_(0.0, (i - 1) * 0.72, 0.0),
                                0.92F * (float) retreat, 0.82F * (float) retreat, 0.92F * (float) retreat, yaw, 0.0F);
                    }
                } else {
                    renderBlock(event, buffers, Blocks.f_152555_.m_49966_(), center,
                            1.55F * (float) retreat, 0.82F * (float) retreat, 1.05F * (float) retreat, yaw, 0.0F);
                    renderBlock(event, buffers, Blocks.f_152490_.m_49966_(), center.m_82520_(0.0, 0.04, 0.0),
                            0.55F * (float) retreat, 0.90F * (float) retreat, 1.12F * (float) retreat, yaw, 0.0F);
                }
                rendered = true;
            }
        }
        return rendered;
    }

    private static void animateStomp(ClientLevel level, AxisCombatData.StompPlan plan, long now) {
        for (AxisCombatData.StompPanel panel : plan.panels()) {
            long lead = panel.activationTick() - now;
            if (lead < 1L || lead > 9L) continue;
            double rise = Math.sin((1.0D - lead / 9.0D) * Math.PI * 0.5D) * 0.75D;
            for (int i = 0; i < panel.vertices().size(); i++) {
                Vec3 a = panel.vertices().get(i).m_82520_(0.0D, rise, 0.0D);
                Vec3 b = panel.vertices().get((i + 1) % panel.vertices().size()).m_82520_(0.0D, rise, 0.0D);
                line(level, a, b, i % 2 == 0 ? AMETHYST : SLATE, 5);
            }
        }
    }

    /**
     * Draws a 4 by 3 grid of slabs per panel during the 10 ticks before activation. Cells are
     * placed by blending along the edges from vertex 0 to 1 and from vertex 3 to 2, so each panel
     * needs at least four vertices. Each slab faces away from the plan origin.
     */
    private static boolean renderStomp(RenderLevelStageEvent event, MultiBufferSource.BufferSource buffers,
                                       AxisCombatData.StompPlan plan, long now) {
        boolean rendered = false;
        double frameTick = now + event.getPartialTick();
        for (AxisCombatData.StompPanel panel : plan.panels()) {
            double lead = panel.activationTick() - frameTick;
            if (lead < 0.0D || lead > 10.0D) continue;
            double progress = smooth(1.0D - lead / 10.0D);
            // As progress goes from 0 to 1, pitch flattens from −72 degrees to 0 and the lift
            // drops from 0.52 to 0, so the slabs tip down into place. The cell at radial 1, across
            // 1 uses a different block.
            float pitch = (float) (Math.toRadians(-72.0D) * (1.0D - progress));
            for (int radial = 0; radial < 4; radial++) {
                for (int across = 0; across < 3; across++) {
                    double u = (radial + 0.5D) / 4.0D;
                    double v = (across + 0.5D) / 3.0D;
                    Vec3 sideA = panel.vertices().get(0).m_165921_(panel.vertices().get(1), u);
                    Vec3 sideB = panel.vertices().get(3).m_165921_(panel.vertices().get(2), u);
                    Vec3 p = sideA.m_165921_(sideB, v);
                    Vec3 radialDirection = p.m_82546_(plan.origin());
                    float yaw = (float) Math.toDegrees(Math.atan2(radialDirection.f_82479_, radialDirection.f_82481_));
                    double lift = (1.0D - progress) * 0.52D;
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
     * Draws nothing once the wall is REMOVED. A clamp plan shows only a gold ring in the 8 ticks
     * before burstTick, with radius 0.28 × burstRadius but at least 0.65. Otherwise each panel
     * gets an amethyst ring in the 6 ticks before its enableTick: at lead 6 it sits 0.10 above the
     * hinge with radius 0.45, and at lead 0 it sits 0.58 up with radius 0.69.
     */
    private static void animateBarrier(ClientLevel level, AxisCombatData.BarrierPlan plan,
                                       AxisCombatData.WallState state, long now) {
        if (state == AxisCombatData.WallState.REMOVED) return;
        if (plan.clamp()) {
            long lead = plan.burstTick() - now;
            if (lead >= 0L && lead <= 8L) {
                ring(level, plan.center().m_82520_(0.0, 0.12, 0.0),
                        Math.max(0.65, plan.burstRadius() * 0.28), GOLD, 14);
            }
            return;
        }
        for (AxisCombatData.WallPanel panel : plan.panels()) {
            long lead = panel.enableTick() - now;
            if (lead < 0L || lead > 6L) continue;
            ring(level, panel.hinge().m_82520_(0.0, 0.10 + (6L - lead) * 0.08, 0.0),
                    0.45 + (6L - lead) * 0.04, AMETHYST, 10);
        }
    }

    /**
     * Impact effects are centred on the impact box. FINAL strikes get more and wider debris, a
     * pale cyan ring and a heavier, lower sound. The ring's radius is at least 1.0.
     */
    private static void fistImpact(ClientLevel level, AxisCombatData.FistImpact impact) {
        Vec3 center = impact.impactBox().m_82399_();
        blockBurst(level, center, impact.stage() == AxisCombatData.FistStage.FINAL ? 30 : 18,
                impact.stage() == AxisCombatData.FistStage.FINAL ? 0.9 : 0.55);
        ring(level, new Vec3(center.f_82479_, impact.impactBox().f_82289_ + 0.1, center.f_82481_),
                Math.max(1.0, impact.impactBox().m_82362_() * 0.55),
                impact.stage() == AxisCombatData.FistStage.FINAL ? PALE_CYAN : AMETHYST, 18);
        level.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_,
                impact.stage() == AxisCombatData.FistStage.FINAL ? SoundEvents.f_11668_ : SoundEvents.f_144108_,
                SoundSource.PLAYERS, impact.stage() == AxisCombatData.FistStage.FINAL ? 1.1F : 0.75F,
                impact.stage() == AxisCombatData.FistStage.FINAL ? 0.72F : 0.90F, false);
    }

    /**
     * A ground burst, an amethyst ring at the full stomp radius, and a sound. The burst spread is
     * 0.22 × the radius, capped at 1.4.
     */
    private static void stompCenter(ClientLevel level, AxisCombatData.StompCenter center) {
        blockBurst(level, center.center(), 36, Math.min(1.4, center.radius() * 0.22));
        ring(level, center.center().m_82520_(0.0, 0.08, 0.0), center.radius(), AMETHYST, 28);
        level.m_7785_(center.center().f_82479_, center.center().f_82480_, center.center().f_82481_,
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.05F, 0.68F, false);
    }

    /**
     * Only panels listed in the impact get a burst and a raised pale cyan outline. The sound plays
     * at the plan origin even when no panel matched. Without a stored stomp plan nothing happens.
     */
    private static void stompImpact(ClientLevel level, AxisCombatData.StompPlan plan, AxisCombatData.StompImpact impact) {
        if (plan == null) return;
        for (AxisCombatData.StompPanel panel : plan.panels()) {
            if (!impact.panelIds().contains(panel.panelId())) continue;
            Vec3 center = average(panel);
            blockBurst(level, center, 14, 0.75);
            for (int i = 0; i < panel.vertices().size(); i++) {
                line(level, panel.vertices().get(i).m_82520_(0.0, 0.12, 0.0),
                        panel.vertices().get((i + 1) % panel.vertices().size()).m_82520_(0.0, 0.12, 0.0), PALE_CYAN, 6);
            }
        }
        level.m_7785_(plan.origin().f_82479_, plan.origin().f_82480_, plan.origin().f_82481_,
                SoundEvents.f_144113_, SoundSource.PLAYERS, 1.15F, 0.62F, false);
    }

    /**
     * Outlines the control box and, when a barrier plan is stored, draws a pale cyan line from it
     * to a point above the barrier centre.
     */
    private static void barrierClamp(ClientLevel level, AxisCombatData.BarrierPlan plan, AxisCombatData.BarrierClamp clamp) {
        Vec3 center = clamp.controlBox().m_82399_();
        cuboid(level, center, clamp.controlBox().m_82362_() * 0.45, clamp.controlBox().m_82376_() * 0.35, AMETHYST, 16);
        if (plan != null) line(level, center, plan.center().m_82520_(0.0, 0.7, 0.0), PALE_CYAN, 9);
        level.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_144105_,
                SoundSource.PLAYERS, 0.80F, 0.78F, false);
    }

    /**
     * wallState is stored before the plan check, so animateBarrier respects the latest state even
     * if the plan arrives later. The field is shared by all panels, so the most recent change
     * decides for every one.
     */
    private static void barrierState(ClientLevel level, VisualState state, AxisCombatData.BarrierState change) {
        state.wallState = change.state();
        if (state.barrier == null) return;
        for (AxisCombatData.WallPanel panel : state.barrier.panels()) {
            if (panel.panelId() == change.panelId()) {
                ParticleOptions accent = change.state() == AxisCombatData.WallState.BLOCKING ? PALE_CYAN : AMETHYST;
                cuboid(level, panel.hinge().m_82520_(0.0, 1.25, 0.0), 0.58, 1.15, accent, 18);
                level.m_7785_(panel.hinge().f_82479_, panel.hinge().f_82480_, panel.hinge().f_82481_,
                        change.state() == AxisCombatData.WallState.BLOCKING ? SoundEvents.f_144106_ : SoundEvents.f_144103_,
                        SoundSource.PLAYERS, 0.70F, change.state() == AxisCombatData.WallState.BLOCKING ? 0.78F : 1.05F, false);
            }
        }
    }

    /**
     * A wide amethyst ring at ground level, a smaller pale cyan ring raised by up to 1.5, and a
     * debris burst whose spread is capped at 1.5.
     */
    private static void burst(ClientLevel level, Vec3 center, double radius) {
        ring(level, center.m_82520_(0.0, 0.15, 0.0), radius, AMETHYST, 32);
        ring(level, center.m_82520_(0.0, Math.min(1.5, radius * 0.35), 0.0), radius * 0.72, PALE_CYAN, 24);
        blockBurst(level, center, 42, Math.min(1.5, radius * 0.20));
        level.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_11913_,
                SoundSource.PLAYERS, 1.15F, 0.72F, false);
    }

    /**
     * The debris block is the one just below center. Air falls back to slate dust. Radii grow with
     * the square root of (i + 0.5)/count, which spreads the particles evenly over the disc, and
     * outer particles rise faster.
     */
    private static void blockBurst(ClientLevel level, Vec3 center, int count, double spread) {
        BlockPos floor = BlockPos.m_274561_(center.f_82479_, center.f_82480_ - 0.1, center.f_82481_);
        BlockState state = level.m_8055_(floor);
        ParticleOptions particle = state.m_60795_() ? SLATE : new BlockParticleOption(ParticleTypes.f_123794_, state);
        // Golden-angle spiral spread.
        for (int i = 0; i < count; i++) {
            double angle = i * 2.399963229728653D;
            double radius = spread * Math.sqrt((i + 0.5D) / count);
            level.m_7106_(particle, center.f_82479_ + Math.cos(angle) * radius,
                    center.f_82480_ + 0.12D, center.f_82481_ + Math.sin(angle) * radius,
                    Math.cos(angle) * 0.08D, 0.08D + radius * 0.09D, Math.sin(angle) * 0.08D);
        }
    }

    /**
     * Places count particles at equal angles on a horizontal circle, each drifting slightly
     * upward.
     */
    private static void ring(ClientLevel level, Vec3 center, double radius, ParticleOptions particle, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count;
            level.m_7106_(particle, center.f_82479_ + Math.cos(angle) * radius, center.f_82480_,
                    center.f_82481_ + Math.sin(angle) * radius, 0.0D, 0.01D, 0.0D);
        }
    }

    private static void line(ClientLevel level, Vec3 from, Vec3 to, ParticleOptions particle, int count) {
        // The loop is inclusive, so count segments give count + 1 particles, covering both
        // endpoints.
        for (int i = 0; i <= count; i++) {
            Vec3 p = from.m_165921_(to, i / (double) count);
            level.m_7106_(particle, p.f_82479_, p.f_82480_, p.f_82481_, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Alternates particles between the bottom and top of a ring, so an even count splits evenly
     * between the two edges.
     */
    private static void cuboid(ClientLevel level, Vec3 center, double radius, double halfHeight,
                               ParticleOptions particle, int count) {
        for (int i = 0; i < count; i++) {
            double angle = Math.PI * 2.0D * i / count;
            double y = center.f_82480_ + ((i & 1) == 0 ? -halfHeight : halfHeight);
            level.m_7106_(particle, center.f_82479_ + Math.cos(angle) * radius, y,
                    center.f_82481_ + Math.sin(angle) * radius, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Shorthand for drawing a block with the non-crystal material.
     */
    private static void renderBlock(RenderLevelStageEvent event, MultiBufferSource.BufferSource buffers,
                                    BlockState state, Vec3 position, float scaleX, float scaleY, float scaleZ,
                                    float yaw, float pitch) {
        renderBlock(event, buffers, state, position, scaleX, scaleY, scaleZ, yaw, pitch, false);
    }

    // Yaw is in degrees, pitch in radians.
    private static void renderBlock(RenderLevelStageEvent event, MultiBufferSource.BufferSource buffers,
                                    BlockState state, Vec3 position, float scaleX, float scaleY, float scaleZ,
                                    float yaw, float pitch, boolean crystal) {
        // Positions a unit block model in camera-relative space. It translates, applies yaw in
        // degrees and then pitch in radians, scales, and shifts by −0.5 so the model turns and
        // scales about its centre. Then it hands the model to AxisCrystalSlamMaterial.
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 camera = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        pose.m_85837_(position.f_82479_ - camera.f_82479_, position.f_82480_ - camera.f_82480_,
                position.f_82481_ - camera.f_82481_);
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252961_(pitch));
        pose.m_85841_(scaleX, scaleY, scaleZ);
        pose.m_85837_(-0.5D, -0.5D, -0.5D);
        // With no level the light is a fixed constant. Otherwise it is the value
        // LevelRenderer.m_109541_ gives at the block containing the position.
        int light = minecraft.f_91073_ == null ? 15728880
                : LevelRenderer.m_109541_(minecraft.f_91073_, BlockPos.m_274446_(position));
        AxisCrystalSlamMaterial.block(
                state, pose, buffers, light, crystal);
        // This pop must match the push above, or later draws in the same stage inherit this
        // block's transform.
        pose.m_85849_();
    }

    /**
     * Draws a fading sphere shell at the stored gravity impact, for 6 ticks with crystal gravity
     * or 10 otherwise. Rendering clears the field once the shell expires, and a shell more than 96
     * blocks from the camera is skipped but kept.
     */
    private static boolean renderGravityShell(
            RenderLevelStageEvent event, MultiBufferSource.BufferSource buffers,
            VisualState state, long now
    ) {
        AxisCombatData.GravityImpact impact = state.gravityImpact;
        if (impact == null) return false;
        double age = now + event.getPartialTick() - impact.impactTick();
        int life = state.crystalGravity ? 6 : 10;
        if (age < 0.0D) return false;
        if (age >= life) {
            state.gravityImpact = null;
            return false;
        }
        Vec3 camera = event.getCamera().m_90583_();
        if (camera.m_82557_(impact.center()) > 96.0D * 96.0D) return false;
        float radius = (float) impact.radius();
        // Alpha fades with the square of the remaining life. At age 5 of 10 it is 0.25 × 255 ≈ 64.
        int alpha = Math.round((float) Math.pow(1.0D - age / life, 2.0D) * 255.0F);
        int red = state.crystalGravity ? 206 : 255;
        int green = state.crystalGravity ? 104 : 137;
        int blue = state.crystalGravity ? 255 : 5;
        PoseStack stack = event.getPoseStack();
        stack.m_85836_();
        Vec3 offset = impact.center().m_82546_(camera);
        stack.m_85837_(offset.f_82479_, offset.f_82480_, offset.f_82481_);
        Matrix4f pose = stack.m_85850_().m_252922_();
        // Sphere shell built from quads, upper and lower hemispheres mirrored.
        VertexConsumer consumer = buffers.m_6299_(ModRenderType.DRAGON_RAYS_QUADS);
        // 32 longitude slices and 25 height bands, drawn for both signs, give 1600 quads. Each
        // band's ring radius comes from the sphere equation, clamped at zero.
        for (int i = 0; i < 32; ++i) {
            double angle = i * Math.PI * 2.0D / 32;
            double next = (i + 1) * Math.PI * 2.0D / 32;
            for (int j = 0; j < 25; ++j) {
                float y = radius * j / 25; float ny = radius * (j + 1) / 25;
                float r = (float) Math.sqrt(Math.max(0.0F, radius * radius - y * y));
                float nr = (float) Math.sqrt(Math.max(0.0F, radius * radius - ny * ny));
                for (int sign = -1; sign <= 1; sign += 2) {
                    consumer.m_252986_(pose, (float) Math.cos(angle) * r, sign * y,
                            (float) Math.sin(angle) * r).m_6122_(red, green, blue, alpha).m_5752_();
                    consumer.m_252986_(pose, (float) Math.cos(next) * r, sign * y,
                            (float) Math.sin(next) * r).m_6122_(red, green, blue, alpha).m_5752_();
                    consumer.m_252986_(pose, (float) Math.cos(next) * nr, sign * ny,
                            (float) Math.sin(next) * nr).m_6122_(red, green, blue, alpha).m_5752_();
                    consumer.m_252986_(pose, (float) Math.cos(angle) * nr, sign * ny,
                            (float) Math.sin(angle) * nr).m_6122_(red, green, blue, alpha).m_5752_();
                }
            }
        }
        stack.m_85849_();
        return true;
    }

    /**
     * The plain mean of the panel's vertices, used as the burst centre for a stomp impact.
     */
    private static Vec3 average(AxisCombatData.StompPanel panel) {
        Vec3 sum = Vec3.f_82478_;
        for (Vec3 vertex : panel.vertices()) sum = sum.m_82549_(vertex);
        return sum.m_82490_(1.0D / panel.vertices().size());
    }

    /**
     * The smoothstep curve 3t² − 2t³, flat at both ends. 0.25 maps to 0.15625 and 0.5 maps to 0.5.
     */
    private static double smooth(double t) { return t * t * (3.0D - 2.0D * t); }

    /**
     * Every handler calls this first. When the level object differs from ownerLevel, all instances
     * are dropped before the new level is adopted, so no visuals carry over between levels.
     */
    private static void ensureLevel(ClientLevel level) {
        if (ownerLevel == level) return;
        for (VisualState state : ACTIVE.values()) state.slamDanger.clear();
        ACTIVE.clear();
        ownerLevel = level;
    }

    /**
     * Registered on the mod bus because reload listeners are registered there. The listener defers
     * its work to the client via execute. It clears slam danger and any impact shells, and leaves
     * plans and samples in place.
     */
    @Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        @SubscribeEvent
        public static void register(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) manager ->
                    Minecraft.m_91087_().execute(() -> {
                        for (VisualState state : ACTIVE.values()) {
                            state.slamDanger.clear();
                        }
                        for (VisualState state : ACTIVE.values()) {
                            state.gravityImpact = null;
                        }
                    }));
        }
    }

    private static final class VisualState {
        /**
         * Slam danger belongs to this instance only. Every path that drops or ends the instance
         * clears it first.
         */
        final SageSlamDanger slamDanger = new SageSlamDanger();
        /**
         * lastEvent is the highest event index applied, and lastSeenTick is when the last event
         * was accepted. endTick is 0 until an End arrives, and tick reads 0 as still running.
         */
        long lastEvent, lastSeenTick, endTick;
        AxisCombatData.RiftPlan rift;
        /**
         * riftPhase, wallState, turretState and gravityPhase start at the values they hold before
         * any state update arrives.
         */
        AxisCombatData.RiftPhase riftPhase = AxisCombatData.RiftPhase.WAVE_ONE;
        AxisCombatData.FistPlan fist;
        AxisCombatData.StompPlan stomp;
        AxisCombatData.BarrierPlan barrier;
        AxisCombatData.WallState wallState = AxisCombatData.WallState.DEPLOYING;
        AxisCombatData.EntityRef turret;
        AxisCombatData.TurretState turretState = AxisCombatData.TurretState.EMERGING;
        long turretExpireAt;
        AxisCombatData.GravityPlan gravity;
        AxisCombatData.GravityImpact gravityImpact;
        /**
         * Crystal status can come from the plan's presentation or be latched from the core entity.
         * It selects colours, shard counts, lifetimes and the shell's life.
         */
        boolean crystalGravity;
        AxisCombatData.GravityPhase gravityPhase = AxisCombatData.GravityPhase.THROWN;
        AxisCombatData.EntityRef gravitySphere;
        /**
         * A LinkedHashMap keeps first-seen order. The render limit and the 160-sample cap both
         * take entries from the front, so order decides which blocks are shown.
         */
        final Map<Long, FlyingSample> gravitySamples = new LinkedHashMap<>();
        /**
         * Shards are appended on impact and removed only once render finds them past their
         * lifetime.
         */
        final List<GravityShard> gravityShards = new ArrayList<>();
    }

    /**
     * floor is the accepted block position, and y is the height of its top surface.
     */
    private record SurfaceSample(BlockPos floor, BlockState state, double y) {}
    /**
     * startTick is the sample's birth tick, kept across re-sends, and motion is the path prepared
     * from it.
     */
    private record FlyingSample(
            AxisCombatData.GravitySample sample, long startTick,
            AxisGravityAssemblyMotion.Path motion
    ) {}
    /**
     * startTick is the impact tick used for age, and spin is a seeded rate from 0 to 28 that is
     * multiplied by age.
     */
    private record GravityShard(
            AxisCombatData.GravitySample sample, Vec3 start, Vec3 velocity, long startTick, float spin
    ) {}
}
