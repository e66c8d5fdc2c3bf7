/*
 * Client-side driver for the retract and create visual. A begin packet opens a session per
 * operation id, batches of removed blocks spawn animated block shards, and the end packet records
 * the result and schedules held shards for release. The tick handler ages each session, moves
 * shards through RetractFlowField and drops those that reach the rift mouth, then runs the
 * collapse or failure timeline before removing the session. Finished ids keep a tombstone for 400
 * ticks so late packets for them are ignored, and sessions and shards expose interpolated curves
 * for drawing.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.prefab.job.PrefabVisualTier;
import com.renvivel.goeticlegacy.common.prefab.visual.VisualSequenceLedger;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBatch;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBegin;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualEnd;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class RetractDirector {
    /**
     * Concurrent session cap; begin() evicts from the front of ACTIVE to stay under it.
     */
    private static final int MAX_SESSIONS = 8;
    private static final int FAILURE_TERMINAL_TICKS = 58;
    /**
     * Insertion order matters: eviction removes the first key, which is the oldest session still
     * present.
     */
    private static final Map<UUID, Session> ACTIVE = new LinkedHashMap<>();
    /**
     * Operation id mapped to the tick its session finished; tick() drops entries older than 400
     * ticks.
     */
    private static final Map<UUID, Long> TERMINAL_TOMBSTONES = new HashMap<>();

    private RetractDirector() {
    }

    /**
     * Stays true after a session ends, for as long as its tombstone is kept.
     */
    public static boolean accepts(UUID id) {
        return ACTIVE.containsKey(id) || TERMINAL_TOMBSTONES.containsKey(id);
    }

    public static void begin(PacketPrefabVisualBegin packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Only RETRACT and CREATE start a session, and never without a level and player, with
        // visuals disabled, or for the "silent" theme.
        if ((packet.mode() != PacketPrefabVisualBegin.Mode.RETRACT
                && packet.mode() != PacketPrefabVisualBegin.Mode.CREATE)
                || mc.f_91073_ == null || mc.f_91074_ == null || !PrefabVisualDirector.visualsEnabled()
                || "silent".equals(packet.theme())) {
            return;
        }
        // A tombstoned id has already played out, so a repeated begin must not restart it.
        if (TERMINAL_TOMBSTONES.containsKey(packet.operationId())) {
            return;
        }
        Session existing = ACTIVE.get(packet.operationId());
        // A duplicate begin in the same level only refreshes the timeout clock and keeps shards
        // and progress.
        if (existing != null && existing.level == mc.f_91073_) {
            existing.lastPacketTick = mc.f_91073_.m_46467_();
            return;
        }
        // A session with this id from another level is stale and gets replaced.
        if (existing != null) {
            ACTIVE.remove(packet.operationId());
        }

        // Evict the oldest sessions first (insertion order).
        while (ACTIVE.size() >= MAX_SESSIONS) {
            ACTIVE.remove(ACTIVE.keySet().iterator().next());
        }
        Session state = new Session(packet, mc.f_91073_);
        ACTIVE.put(state.id, state);
        mc.f_91073_.m_7785_(state.anchor.f_82479_, state.anchor.f_82480_, state.anchor.f_82481_,
                ModSounds.VOID_RIFT_OPEN.get(), SoundSource.BLOCKS, 0.9F, 0.72F, false);
    }

    public static void batch(PacketPrefabVisualBatch packet) {
        Session state = ACTIVE.get(packet.operationId());
        Minecraft mc = Minecraft.m_91087_();
        // Ignored once a result has arrived, for a session in another level, or for any kind other
        // than committed removals.
        if (state == null || state.terminal != null || mc.f_91073_ == null || state.level != mc.f_91073_
                || packet.kind() != PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED) {
            return;
        }
        // When the ledger rejects this task index and sequence, the batch has no effect, not even
        // on changedBlocks.
        if (!state.sequences.consume(packet.taskIndex(), packet.sequence(), packet.kind().name())) {
            return;
        }
        // An accepted batch resets the 400-tick timeout and restarts activityPulse's 14-tick
        // decay.
        state.lastPacketTick = mc.f_91073_.m_46467_();
        state.lastProgressAge = state.age;

        // At most 16 new shards per batch and 256 alive per session; entries past either limit are
        // counted but not animated.
        int createLimit = 16;
        int liveLimit = 256;
        List<PacketPrefabVisualBatch.Entry> candidates = new ArrayList<>(packet.entries());
        // Ordering by a hash of seed, packed position and sequence picks a stable pseudo-random
        // subset when the 16-shard cap cuts the batch short.
        candidates.sort(Comparator.comparingLong(candidate -> mix(state.seed
                ^ candidate.pos().m_121878_() ^ packet.sequence())));
        int created = 0;
        for (PacketPrefabVisualBatch.Entry entry : candidates) {
            if (created >= createLimit) {
                break;
            }
            BlockState block = Block.m_49803_(entry.blockStateId());
            // Air and non-model blocks are skipped without using up the per-batch budget.
            if (block.m_60795_() || block.m_60799_() != RenderShape.MODEL) {
                continue;
            }
            // Break rather than continue: once 256 shards are alive no later entry can fit.
            if (state.shards.size() >= liveLimit) {
                break;
            }
            // The sequence goes into the high half so batches at the same position give different
            // seeds; the seed's bit fields then drive release delay, launch velocity and hover
            // height.
            long shardSeed = mix(state.seed ^ entry.pos().m_121878_() ^ ((long) packet.sequence() << 32));
            // About one in eight shards is released straight into the rift; the rest wait for the end packet.
            boolean directFeed = ((shardSeed >>> 9) & 7L) == 0L;
            // A direct shard is capture-ready after 4 to 11 ticks of its own age; the rest hold at
            // MAX_VALUE until end() assigns a release age.
            int hold = directFeed ? 4 + (int) ((shardSeed >>> 18) & 7L) : Integer.MAX_VALUE;
            state.shards.addLast(new Shard(entry.pos().m_7949_(), block, shardSeed, hold,
                    state.spawnOrdinal++, state.center));
            created++;
        }
        state.changedBlocks += packet.entries().size();
        // Eruption sound plays at the batch's last entry, at most once per 8 ticks of session age.
        if (created > 0 && state.age - state.lastBatchSoundAge >= 8) {
            state.lastBatchSoundAge = state.age;
            BlockPos p = packet.entries().get(packet.entries().size() - 1).pos();
            mc.f_91073_.m_245747_(p, ModSounds.WALL_ERUPT.get(), SoundSource.BLOCKS, 0.35F, 0.72F, false);
        }
    }

    public static void end(PacketPrefabVisualEnd packet) {
        Session state = ACTIVE.get(packet.operationId());
        // Only the first end whose ledger terminate() succeeds takes effect.
        if (state == null || state.terminal != null || !state.sequences.terminate()) {
            return;
        }
        state.terminal = packet.result();
        state.terminalAge = 0;
        // Each still-held shard is staggered: current age + 4 + (k mod 7)*3 + seed bits 27-28,
        // where k counts held shards in deque order. For example k=2, age 10, bits equal to 1
        // gives 10+4+6+1 = 21. A non-completed result leaves shards held.
        if (packet.result() == PacketPrefabVisualEnd.Result.COMPLETED) {
            int index = 0;
            for (Shard shard : state.shards) {
                if (shard.releaseAge == Integer.MAX_VALUE) {
                    shard.releaseAge = shard.age + 4 + (index++ % 7) * 3
                            + (int) ((shard.seed >>> 27) & 3L);
                }
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Losing the level or player, or disabling visuals, discards all sessions and tombstones.
        if (mc.f_91073_ == null || mc.f_91074_ == null || !PrefabVisualDirector.visualsEnabled()) {
            clearAll();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        // Once a tombstone is purged, a begin with that id can start a fresh session.
        TERMINAL_TOMBSTONES.entrySet().removeIf(entry -> now - entry.getValue() > 400L);
        Iterator<Session> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Session state = iterator.next();
            state.age++;
            // Each shard moves one step, then is removed if this tick's path came within the rift
            // mouth.
            state.shards.removeIf(shard -> {
                shard.advance(state);
                return shard.swallowed(state);
            });
            // The collapse clock starts, in terminalAge units, on the first tick a completed
            // session has no shards left.
            if (state.completed() && state.collapseStartAge < 0 && state.shards.isEmpty()) {
                state.collapseStartAge = state.terminalAge;
            }
            // Seal sound fires once, 40 terminal ticks into the collapse, just after
            // explosionProgress starts at 38.
            if (state.completed() && state.collapseStartAge >= 0 && !state.sealSoundPlayed
                    && state.terminalAge >= state.collapseStartAge + 40) {
                state.sealSoundPlayed = true;
                mc.f_91073_.m_7785_(state.anchor.f_82479_, state.anchor.f_82480_, state.anchor.f_82481_,
                        ModSounds.VOID_TOUCHED_DEACTIVATE.get(), SoundSource.BLOCKS, 1.15F, 0.72F, false);
            }
            // Removed without a tombstone when the level changed, when no packet came for over 400
            // ticks before a result, or when the player is beyond max(224, radius+176) blocks from
            // the center.
            double maxDistance = Math.max(224.0, state.radius + 176.0);
            if (state.level != mc.f_91073_ || (state.terminal == null && now - state.lastPacketTick > 400L)
                    || mc.f_91074_.m_20238_(state.center) > maxDistance * maxDistance) {
                iterator.remove();
                continue;
            }
            if (state.terminal != null) {
                state.terminalAge++;
            }
            // A completed session ends 76 ticks into the collapse, after the explosion curve
            // finishes at 60; a failed one ends after FAILURE_TERMINAL_TICKS. Both leave a
            // tombstone.
            boolean completedDone = state.completed() && state.collapseStartAge >= 0
                    && state.terminalAge > state.collapseStartAge + 76;
            boolean failedDone = state.terminal != null && !state.completed()
                    && state.terminalAge > FAILURE_TERMINAL_TICKS;
            if (completedDone || failedDone) {
                TERMINAL_TOMBSTONES.put(state.id, now);
                iterator.remove();
            }
        }
    }

    /**
     * Read-only view backed by ACTIVE across all levels, so it reflects later additions and
     * removals.
     */
    public static Collection<Session> sessions() {
        return Collections.unmodifiableCollection(ACTIVE.values());
    }

    /**
     * Sessions of the current level only; empty when there is no level.
     */
    public static List<Session> stages() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return List.of();
        }
        return ACTIVE.values().stream().filter(state -> state.level == mc.f_91073_).toList();
    }

    public static void clearAll() {
        ACTIVE.clear();
        TERMINAL_TOMBSTONES.clear();
    }

    // SplitMix64 finalizer.
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Per-operation state: geometry fixed by the begin packet, the shard deque, and tick counters
     * that drive the curves below.
     */
    public static final class Session {
        public final UUID id;
        public final ClientLevel level;
        public final BlockPos min;
        public final BlockPos max;
        public final Vec3 center;
        public final Vec3 anchor;
        public final float radius;
        public final float height;
        public final long seed;
        /**
         * True only for an EPIC-tier RETRACT.
         */
        public final boolean globalStage;
        final VisualSequenceLedger sequences = new VisualSequenceLedger();
        final Deque<Shard> shards = new ArrayDeque<>();
        int age;
        int lastProgressAge;
        /**
         * Starts far negative so the first eruption sound is never throttled.
         */
        int lastBatchSoundAge = -1000;
        int terminalAge;
        int changedBlocks;
        int spawnOrdinal;
        /**
         * Stays -1 until collapse starts; the collapse and explosion curves return 0 meanwhile.
         */
        int collapseStartAge = -1;
        boolean sealSoundPlayed;
        long lastPacketTick;
        PacketPrefabVisualEnd.Result terminal;

        Session(PacketPrefabVisualBegin packet, ClientLevel level) {
            this.globalStage = packet.mode() == PacketPrefabVisualBegin.Mode.RETRACT
                    && packet.visualTier() == PrefabVisualTier.EPIC;
            this.id = packet.operationId();
            this.level = level;
            this.min = packet.boundsMin();
            this.max = packet.boundsMax();
            this.seed = packet.seed();
            // Bounds are inclusive, so +1 centers on the block volume: x from 0 to 9 gives 5.0.
            this.center = new Vec3((min.m_123341_() + max.m_123341_() + 1) * 0.5,
                    (min.m_123342_() + max.m_123342_() + 1) * 0.5,
                    (min.m_123343_() + max.m_123343_() + 1) * 0.5);
            float sx = max.m_123341_() - min.m_123341_() + 1;
            float sz = max.m_123343_() - min.m_123343_() + 1;
            this.height = Math.max(1, max.m_123342_() - min.m_123342_() + 1);
            // Larger of half the wider footprint and the height, plus 6: a 10x4x10 area gives
            // max(5, 4)+6 = 11.
            this.radius = Math.max(Math.max(sx, sz) * 0.5F, height) + 6.0F;
            // The anchor floats 5 to 14 blocks above the top row; a 20-wide area lifts 4+2.4 =
            // 6.4.
            double lift = Mth.m_14008_(4.0 + Math.max(sx, sz) * 0.12, 5.0, 14.0);
            this.anchor = new Vec3(center.f_82479_, max.m_123342_() + lift, center.f_82481_);
            this.lastPacketTick = level.m_46467_();
            // A positive start tick lets a session opened late resume at its elapsed age, clamped
            // at 0.
            if (packet.sequenceStartTick() > 0L) {
                this.age = (int) Math.min(Integer.MAX_VALUE,
                        Math.max(0L, level.m_46467_() - packet.sequenceStartTick()));
            }
        }

        public float stageTime(float partialTick) {
            return age + partialTick;
        }

        /**
         * Smoothstep opening over the first 16 ticks times smoothstep closing over the collapse.
         * The base radius*0.09 is held within 1.8 to 5, so radius 11 gives 1.8, and closing never
         * goes below 1.8% of it.
         */
        public float horizonRadius(float partialTick) {
            float open = Mth.m_14036_(stageTime(partialTick) / 16.0F, 0.0F, 1.0F);
            open = open * open * (3.0F - 2.0F * open);
            float close = Mth.m_14036_((collapseProgress(partialTick) - 0.02F) / 0.98F, 0.0F, 1.0F);
            close = close * close * (3.0F - 2.0F * close);
            return Mth.m_14036_(radius * 0.09F, 1.8F, 5.0F) * open * Math.max(0.018F, 1.0F - close);
        }

        public float collapseProgress(float partialTick) {
            if (collapseStartAge < 0) {
                return 0.0F;
            }
            // Runs 0 to 1 over the 42 terminal ticks after collapse start.
            float t = terminalAge - collapseStartAge + partialTick;
            return Mth.m_14036_(t / 42.0F, 0.0F, 1.0F);
        }

        public float explosionProgress(float partialTick) {
            if (collapseStartAge < 0) {
                return 0.0F;
            }
            // Starts 38 ticks into the collapse and completes 22 ticks later.
            return Mth.m_14036_((terminalAge - collapseStartAge + partialTick - 38.0F) / 22.0F, 0.0F, 1.0F);
        }

        public float swallowPulse(float partialTick) {
            if (!completed()) {
                return 0.0F;
            }
            // Rises over terminal ticks 4 to 22, holds, then falls over ticks 34 to 44.
            float t = terminalAge + partialTick;
            return Mth.m_14036_((t - 4.0F) / 18.0F, 0.0F, 1.0F)
                    * (1.0F - Mth.m_14036_((t - 34.0F) / 10.0F, 0.0F, 1.0F));
        }

        public float activityPulse(float partialTick) {
            float since = age - lastProgressAge + partialTick;
            // Jumps to 1 when a batch is accepted and fades over 14 ticks; stays 0 while
            // lastProgressAge is 0 or less.
            return lastProgressAge <= 0 ? 0.0F : 1.0F - Mth.m_14036_(since / 14.0F, 0.0F, 1.0F);
        }

        public float drainStrength() {
            if (!completed()) {
                return 0.0F;
            }
            // Ramps 0 to 1 over terminal ticks 3 to 21 of a completed result.
            return Mth.m_14036_((terminalAge - 3.0F) / 18.0F, 0.0F, 1.0F);
        }

        public float failureFade(float partialTick) {
            // Only a non-completed result fades, reaching 0 after 20 terminal ticks, well before
            // removal.
            if (terminal == null || terminal == PacketPrefabVisualEnd.Result.COMPLETED) {
                return 1.0F;
            }
            return 1.0F - Mth.m_14036_((terminalAge + partialTick) / 20.0F, 0.0F, 1.0F);
        }

        public boolean completed() {
            return terminal == PacketPrefabVisualEnd.Result.COMPLETED;
        }

        /**
         * Exposes the live deque, which tick() removes from.
         */
        public Collection<Shard> shards() {
            return shards;
        }
    }

    /**
     * One animated block copy, launched outward and upward from its source, then steered by the
     * flow field until it is swallowed.
     */
    public static final class Shard {
        public final BlockPos source;
        public final BlockState state;
        public final long seed;
        public final int slot;
        /**
         * Own tick count compared with releaseAge; releaseAge MAX_VALUE means held.
         */
        int age;
        int releaseAge;
        Vec3 previousPosition;
        Vec3 position;
        Vec3 velocity;

        Shard(BlockPos source, BlockState state, long seed, int releaseAge, int slot, Vec3 center) {
            this.source = source;
            this.state = state;
            this.seed = seed;
            this.releaseAge = releaseAge;
            this.slot = slot;
            this.position = Vec3.m_82512_(source);
            this.previousPosition = position;
            // Launch is horizontal, away from the center; a shard at the center falls back to +x.
            Vec3 outward = position.m_82546_(center);
            outward = new Vec3(outward.f_82479_, 0.0, outward.f_82481_);
            if (outward.m_82556_() < 1.0E-4) {
                outward = new Vec3(1.0, 0.0, 0.0);
            }
            // Seed bits pick a swirl angle (bits 8-17), outward speed 0.08 to 0.16 (bits 30-37)
            // and upward speed 0.10 to 0.16 (bits 40-46).
            double phase = ((seed >>> 8) & 1023L) / 1023.0 * Math.PI * 2.0;
            this.velocity = outward.m_82541_()
                    .m_82490_(0.08 + ((seed >>> 30) & 255L) / 255.0 * 0.08)
                    .m_82520_(-Math.sin(phase) * 0.055, 0.10 + ((seed >>> 40) & 127L) / 127.0 * 0.06,
                            Math.cos(phase) * 0.055);
        }

        void advance(Session session) {
            age++;
            previousPosition = position;
            double time = session.level.m_46467_();
            // Midpoint step through the flow field.
            Vec3 first = RetractFlowField.velocity(session, this, position, time);
            Vec3 target = RetractFlowField.velocity(session, this,
                    position.m_82549_(first.m_82490_(0.5)), time + 0.5);
            // Blend weight toward the flow velocity grows with age: 0.18 at tick 1, age/8 after
            // that, capped at 0.68 from tick 6.
            double assimilation = Mth.m_14008_(age / 8.0, 0.18, 0.68);
            velocity = velocity.m_82490_(1.0 - assimilation).m_82549_(target.m_82490_(assimilation));
            position = position.m_82549_(velocity);
        }

        public boolean captureReady() {
            return releaseAge != Integer.MAX_VALUE && age >= releaseAge;
        }

        public double holdingHeight(Session session) {
            // Released shards aim for the anchor; held ones hover 22% to 87% of the way from the
            // bottom row's middle to 3 below the anchor.
            if (captureReady()) {
                return session.anchor.f_82480_;
            }
            double random = ((seed >>> 24) & 1023L) / 1023.0;
            return Mth.m_14139_(0.22 + random * 0.65, session.min.m_123342_() + 0.5,
                    session.anchor.f_82480_ - 3.0);
        }

        public Vec3 renderPosition(float partialTick) {
            return previousPosition.m_165921_(position, partialTick);
        }

        public float absorption(Session session, float partialTick) {
            if (!captureReady()) {
                return 0.0F;
            }
            double horizon = session.horizonRadius(partialTick);
            // 0 beyond 0.82 of the horizon from the anchor, rising to 1 at 0.32 of it.
            return (float) Mth.m_14008_((horizon * 0.82
                            - renderPosition(partialTick).m_82554_(session.anchor))
                    / Math.max(0.001, horizon * 0.5), 0.0, 1.0);
        }

        boolean swallowed(Session session) {
            if (!captureReady()) {
                return false;
            }
            // Closest point of this tick's movement segment to the anchor.
            Vec3 segment = position.m_82546_(previousPosition);
            Vec3 toAnchor = session.anchor.m_82546_(previousPosition);
            double lengthSqr = segment.m_82556_();
            // A stationary shard tests its own position.
            double along = lengthSqr < 1.0E-6 ? 0.0
                    : Mth.m_14008_(toAnchor.m_82526_(segment) / lengthSqr, 0.0, 1.0);
            // The mouth is 32% of the horizon; testing the whole segment catches fast shards that
            // pass the anchor between ticks.
            double mouth = session.horizonRadius(0.0F) * 0.32;
            return previousPosition.m_82549_(segment.m_82490_(along)).m_82557_(session.anchor)
                    < mouth * mouth;
        }
    }
}
