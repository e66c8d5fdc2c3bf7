/*
 * Runs the client-side animation sessions for prefab retract and create operations, one per
 * operation id. begin opens a session from a begin packet, and batch turns removed-block entries
 * into shards that swirl around the bounds. end records the outcome and, on completion, schedules
 * every held shard to be drawn into an anchor above the bounds. The client tick moves shards,
 * drops the swallowed ones and retires sessions. Sessions live in an insertion-ordered map capped
 * at eight, and finished ids are tombstoned for about 400 ticks so that repeated begin packets are
 * ignored; renderers read state through sessions(), stages() and the Session curves.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.Polarice3.Goety.init.ModSounds;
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
     * When full, begin evicts the first key of ACTIVE, which is the earliest-inserted session
     * still present.
     */
    private static final int MAX_SESSIONS = 8;
    private static final int FAILURE_TERMINAL_TICKS = 58;
    /**
     * Must stay insertion-ordered, because eviction in begin relies on the first key being the
     * oldest session.
     */
    private static final Map<UUID, Session> ACTIVE = new LinkedHashMap<>();
    /**
     * Maps a finished id to the game time it finished; tick prunes entries older than 400 ticks,
     * so a begin with the same id is ignored only within that window.
     */
    private static final Map<UUID, Long> TERMINAL_TOMBSTONES = new HashMap<>();

    private RetractDirector() {
    }

    /**
     * True while a session is running or its id is still tombstoned.
     */
    public static boolean accepts(UUID id) {
        return ACTIVE.containsKey(id) || TERMINAL_TOMBSTONES.containsKey(id);
    }

    public static void begin(PacketPrefabVisualBegin packet) {
        Minecraft mc = Minecraft.m_91087_();
        // Only RETRACT and CREATE start a session, and nothing starts without a level and player,
        // with visuals disabled, or for the "silent" theme.
        if (packet.mode() != PacketPrefabVisualBegin.Mode.RETRACT && packet.mode() != PacketPrefabVisualBegin.Mode.CREATE || mc.f_91073_ == null || mc.f_91074_ == null || !PrefabVisualDirector.visualsEnabled() || "silent".equals(packet.theme())) {
            return;
        }
        // A tombstoned id has already played to the end; accepting it again would replay the whole
        // animation.
        if (TERMINAL_TOMBSTONES.containsKey(packet.operationId())) return;
        Session existing = ACTIVE.get(packet.operationId());
        // A repeated begin in the same level only refreshes the keep-alive tick and does not
        // restart the animation.
        if (existing != null && existing.level == mc.f_91073_) {
            existing.lastPacketTick = mc.f_91073_.m_46467_();
            return;
        }
        // A session with this id from another level is discarded and rebuilt for the current one.
        if (existing != null) ACTIVE.remove(packet.operationId());
        while (ACTIVE.size() >= MAX_SESSIONS) ACTIVE.remove(ACTIVE.keySet().iterator().next());
        Session state = new Session(packet, mc.f_91073_);
        ACTIVE.put(state.id, state);
        mc.f_91073_.m_7785_(state.anchor.f_82479_, state.anchor.f_82480_, state.anchor.f_82481_, ModSounds.VOID_RIFT_OPEN.get(), SoundSource.BLOCKS, 0.9F, 0.72F, false);
    }

    public static void batch(PacketPrefabVisualBatch packet) {
        Session state = ACTIVE.get(packet.operationId());
        Minecraft mc = Minecraft.m_91087_();
        // Only COMMITTED_REMOVED batches spawn shards, and only for a non-terminal session in the
        // current level.
        if (state == null || state.terminal != null || mc.f_91073_ == null || state.level != mc.f_91073_ || packet.kind() != PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED) {
            return;
        }
        // If the ledger rejects this task and sequence, the batch returns before touching any
        // session state.
        if (!state.sequences.consume(packet.taskIndex(), packet.sequence(), packet.kind().name())) return;
        state.lastPacketTick = mc.f_91073_.m_46467_();
        state.lastProgressAge = state.age;
        // At most 16 new shards per batch and 256 live shards per session.
        int createLimit = 16;
        int liveLimit = 256;
        List<PacketPrefabVisualBatch.Entry> candidates = new ArrayList<>(packet.entries());
        // Sorting by a hash of seed, position and sequence picks a scattered but repeatable subset
        // when a batch has more than 16 usable entries, instead of the first 16 in packet order.
        candidates.sort(Comparator.comparingLong(item -> mix(state.seed ^ item.pos().m_121878_() ^ packet.sequence())));
        int created = 0;
        for (PacketPrefabVisualBatch.Entry entry : candidates) {
            if (created >= createLimit) break;
            BlockState block = Block.m_49803_(entry.blockStateId());
            // Air and blocks not rendered as models are skipped and do not count toward the create
            // limit.
            if (block.m_60795_() || block.m_60799_() != RenderShape.MODEL) continue;
            // A break, not a continue: once the live cap is reached, the rest of the batch spawns
            // nothing.
            if (state.shards.size() >= liveLimit) break;
            // Shifting the sequence into the high bits gives the same position a different seed in
            // each batch.
            long shardSeed = mix(state.seed ^ entry.pos().m_121878_() ^ ((long) packet.sequence() << 32));
            // Bits 9 to 11 of the seed being zero (one value in eight) marks a direct-feed shard,
            // which releases 4 to 11 ticks after spawning; for example, bits 18 to 20 equal to 5
            // give a hold of 9. Other shards hold until end assigns a release age.
            boolean directFeed = ((shardSeed >>> 9) & 7L) == 0L;
            int hold = directFeed ? 4 + (int) ((shardSeed >>> 18) & 7L) : Integer.MAX_VALUE;
            state.shards.addLast(new Shard(entry.pos().m_7949_(), block, shardSeed, hold, state.spawnOrdinal++, state.center));
            created++;
        }
        // Counts every entry in the batch, including skipped ones and those beyond the limits.
        state.changedBlocks += packet.entries().size();
        // The sound plays at most once per 8 session ticks and only if a shard spawned; the
        // starting value of -1000 lets the first batch play at once, and created > 0 means the
        // entry list is not empty.
        if (created > 0 && state.age - state.lastBatchSoundAge >= 8) {
            state.lastBatchSoundAge = state.age;
            BlockPos p = packet.entries().get(packet.entries().size() - 1).pos();
            mc.f_91073_.m_245747_(p, ModSounds.WALL_ERUPT.get(), SoundSource.BLOCKS, 0.35F, 0.72F, false);
        }
    }

    public static void end(PacketPrefabVisualEnd packet) {
        Session state = ACTIVE.get(packet.operationId());
        if (state == null || state.terminal != null) return;
        // If the ledger refuses termination, the session keeps running and the result is ignored.
        if (!state.sequences.terminate()) return;
        state.terminal = packet.result();
        // The collapse, drain and fade curves all count from this reset.
        state.terminalAge = 0;
        // Each held shard is released after 4 ticks plus (index mod 7) * 3 plus seed bits 27 and
        // 28; for example, index 9 with bits equal to 2 gives age + 4 + 6 + 2. The index advances
        // only for held shards, so direct-feed shards do not shift the stagger.
        if (packet.result() == PacketPrefabVisualEnd.Result.COMPLETED) {
            int index = 0;
            for (Shard shard : state.shards) {
                if (shard.releaseAge == Integer.MAX_VALUE) shard.releaseAge = shard.age + 4 + (index++ % 7) * 3 + (int) ((shard.seed >>> 27) & 3L);
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, in the END phase.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || !PrefabVisualDirector.visualsEnabled()) {
            // Losing the level or player, or turning visuals off, drops every session and every
            // tombstone.
            clearAll();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        TERMINAL_TOMBSTONES.entrySet().removeIf(entry -> now - entry.getValue() > 400L);
        Iterator<Session> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Session state = iterator.next();
            state.age++;
            // Each shard takes one step and is removed once its last movement passed inside the
            // anchor's mouth.
            state.shards.removeIf(shard -> {
                shard.advance(state);
                return shard.swallowed(state);
            });
            // The collapse starts only after completion and after the last shard is swallowed;
            // storing terminalAge here makes the collapse curves count from this moment.
            if (state.completed() && state.collapseStartAge < 0 && state.shards.isEmpty()) {
                state.collapseStartAge = state.terminalAge;
            }
            // The seal sound plays once, 40 ticks after the collapse starts.
            if (state.completed() && state.collapseStartAge >= 0 && !state.sealSoundPlayed && state.terminalAge >= state.collapseStartAge + 40) {
                state.sealSoundPlayed = true;
                mc.f_91073_.m_7785_(state.anchor.f_82479_, state.anchor.f_82480_, state.anchor.f_82481_, ModSounds.VOID_TOUCHED_DEACTIVATE.get(), SoundSource.BLOCKS, 1.15F, 0.72F, false);
            }
            // The cull distance is at least 224 blocks and grows with the radius; a radius of 60
            // gives 236. It is compared as squared distance.
            double maxDistance = Math.max(224.0, state.radius + 176.0);
            // These removals leave no tombstone: a level change, 400 game ticks without a packet
            // while still running, or the player moving out of range.
            if (state.level != mc.f_91073_ || state.terminal == null && now - state.lastPacketTick > 400L || mc.f_91074_.m_20238_(state.center) > maxDistance * maxDistance) {
                iterator.remove();
                continue;
            }
            // terminalAge advances after the collapse check, so collapseStartAge holds the value
            // from before this tick's increment.
            if (state.terminal != null) state.terminalAge++;
            // Completed sessions finish 77 ticks after the collapse starts, failed ones after 59
            // terminal ticks, and both are tombstoned at the current game time.
            boolean completedDone = state.completed() && state.collapseStartAge >= 0 && state.terminalAge > state.collapseStartAge + 76;
            boolean failedDone = state.terminal != null && !state.completed() && state.terminalAge > FAILURE_TERMINAL_TICKS;
            if (completedDone || failedDone) {
                TERMINAL_TOMBSTONES.put(state.id, now);
                iterator.remove();
            }
        }
    }

    public static Collection<Session> sessions() {
        return Collections.unmodifiableCollection(ACTIVE.values());
    }

    /**
     * Filters to sessions of the current level, since ACTIVE can still hold sessions from a
     * previous one.
     */
    public static List<Session> stages() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return List.of();
        return ACTIVE.values().stream().filter(state -> state.level == mc.f_91073_).toList();
    }

    public static void clearAll() {
        ACTIVE.clear();
        TERMINAL_TOMBSTONES.clear();
    }

    // SplitMix64-style finalizer used to scramble seeds
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xbf58476d1ce4e5b9L;
        value = (value ^ (value >>> 27)) * 0x94d049bb133111ebL;
        return value ^ (value >>> 31);
    }

    /**
     * Holds one operation's state: geometry fixed from the begin packet, plus counters and shards
     * changed by packets and ticks.
     */
    public static final class Session {
        public final UUID id;
        public final ClientLevel level;
        public final BlockPos min, max;
        public final Vec3 center, anchor;
        public final float radius, height;
        public final long seed;
        final VisualSequenceLedger sequences = new VisualSequenceLedger();
        final Deque<Shard> shards = new ArrayDeque<>();
        /**
         * Counts session ticks; it may start above zero when the begin packet carries a start
         * tick.
         */
        int age;
        /**
         * Holds the age at the last accepted batch; activityPulse decays from it.
         */
        int lastProgressAge;
        int lastBatchSoundAge = -1000;
        int terminalAge, changedBlocks, spawnOrdinal;
        /**
         * A value of -1 means the collapse has not started.
         */
        int collapseStartAge = -1;
        boolean sealSoundPlayed;
        /**
         * Holds the game time of the last begin or accepted batch, used for the 400-tick timeout.
         */
        long lastPacketTick;
        /**
         * Stays null while running and is set only once, by end.
         */
        PacketPrefabVisualEnd.Result terminal;

        Session(PacketPrefabVisualBegin packet, ClientLevel level) {
            id = packet.operationId();
            this.level = level;
            min = packet.boundsMin();
            max = packet.boundsMax();
            seed = packet.seed();
            // Bounds are inclusive block coordinates, so the +1 covers the far block: min x 0 and
            // max x 9 give a center x of 5.0.
            center = new Vec3((min.m_123341_() + max.m_123341_() + 1) * .5, (min.m_123342_() + max.m_123342_() + 1) * .5, (min.m_123343_() + max.m_123343_() + 1) * .5);
            float sx = max.m_123341_() - min.m_123341_() + 1, sz = max.m_123343_() - min.m_123343_() + 1;
            height = Math.max(1, max.m_123342_() - min.m_123342_() + 1);
            // The radius is the larger of half the wider horizontal span and the height, plus 6; a
            // 10 by 4 by 20 box gives max(10, 4) + 6 = 16.
            radius = Math.max(Math.max(sx, sz) * .5F, height) + 6F;
            // The lift is 4 plus 0.12 per block of span, clamped to 5 to 14: a span of 20 gives
            // 6.4, and a span of 100 gives 16, clamped to 14.
            double lift = Mth.m_14008_(4.0 + Math.max(sx, sz) * 0.12, 5.0, 14.0);
            anchor = new Vec3(center.f_82479_, max.m_123342_() + lift, center.f_82481_);
            lastPacketTick = level.m_46467_();
            // A positive start tick jumps age to the game time elapsed since then, clamped to 0
            // through the int maximum, so the animation resumes from that point instead of from
            // zero.
            if (packet.sequenceStartTick() > 0L)
                age = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, level.m_46467_() - packet.sequenceStartTick()));
        }

        public float stageTime(float partialTick) {
            return age + partialTick;
        }

        /**
         * Opens with a smoothstep over the first 16 ticks and shrinks with the smoothed collapse,
         * but never below 1.8 percent. The full size is radius * 0.09 clamped to 1.8 to 5, so a
         * radius of 16 gives 1.8.
         */
        public float horizonRadius(float partialTick) {
            float open = Mth.m_14036_(stageTime(partialTick) / 16f, 0, 1);
            open = open * open * (3 - 2 * open);
            float close = Mth.m_14036_((collapseProgress(partialTick) - .02f) / .98f, 0, 1);
            close = close * close * (3 - 2 * close);
            return Mth.m_14036_(radius * .09f, 1.8f, 5f) * open * Math.max(.018f, 1 - close);
        }

        /**
         * Goes from 0 to 1 over the 42 ticks after the collapse starts.
         */
        public float collapseProgress(float partialTick) {
            if (collapseStartAge < 0) return 0;
            float t = terminalAge - collapseStartAge + partialTick;
            return Mth.m_14036_(t / 42f, 0, 1);
        }

        /**
         * Starts 38 ticks into the collapse and ramps over 22 ticks, so it overlaps the collapse's
         * last 4 ticks.
         */
        public float explosionProgress(float partialTick) {
            if (collapseStartAge < 0) return 0;
            return Mth.m_14036_((terminalAge - collapseStartAge + partialTick - 38f) / 22f, 0, 1);
        }

        /**
         * Only after completion: ramps up from terminal tick 4 to 22, then falls away from 34 to
         * 44.
         */
        public float swallowPulse(float partialTick) {
            if (!completed()) return 0;
            float t = terminalAge + partialTick;
            return Mth.m_14036_((t - 4f) / 18f, 0, 1) * (1 - Mth.m_14036_((t - 34f) / 10f, 0, 1));
        }

        /**
         * Equals 1 at an accepted batch and decays over 14 ticks; it stays 0 while lastProgressAge
         * is zero or less.
         */
        public float activityPulse(float partialTick) {
            float since = age - lastProgressAge + partialTick;
            return lastProgressAge <= 0 ? 0 : 1 - Mth.m_14036_(since / 14f, 0, 1);
        }

        /**
         * Ramps from terminal tick 3 to 21, and only for a completed session.
         */
        public float drainStrength() {
            if (!completed()) return 0;
            return Mth.m_14036_((terminalAge - 3f) / 18f, 0, 1);
        }

        /**
         * A failed session fades out over 20 terminal ticks; running and completed sessions return
         * 1.
         */
        public float failureFade(float partialTick) {
            if (terminal == null || terminal == PacketPrefabVisualEnd.Result.COMPLETED) return 1;
            return 1 - Mth.m_14036_((terminalAge + partialTick) / 20f, 0, 1);
        }

        public boolean completed() {
            return terminal == PacketPrefabVisualEnd.Result.COMPLETED;
        }

        /**
         * Returns the live deque itself, which tick changes in place.
         */
        public Collection<Shard> shards() {
            return shards;
        }
    }

    /**
     * Each shard is a flying copy of one removed block; slot is its spawn order within the
     * session.
     */
    public static final class Shard {
        public final BlockPos source;
        public final BlockState state;
        public final long seed;
        public final int slot;
        /**
         * A releaseAge of Integer.MAX_VALUE means held, not yet drawn to the anchor.
         */
        int age, releaseAge;
        Vec3 previousPosition, position, velocity;

        Shard(BlockPos source, BlockState state, long seed, int releaseAge, int slot, Vec3 center) {
            this.source = source;
            this.state = state;
            this.seed = seed;
            this.releaseAge = releaseAge;
            this.slot = slot;
            position = Vec3.m_82512_(source);
            previousPosition = position;
            Vec3 outward = position.m_82546_(center);
            outward = new Vec3(outward.f_82479_, 0, outward.f_82481_);
            // A shard level with the center on both horizontal axes would have no outward
            // direction, so it falls back to +x.
            if (outward.m_82556_() < .0001) outward = new Vec3(1, 0, 0);
            // Seed bits 8 to 17 set a sideways swirl phase, bits 30 to 37 an outward speed of 0.08
            // to 0.16, and bits 40 to 46 an upward speed of 0.10 to 0.16.
            double phase = ((seed >>> 8) & 1023L) / 1023.0 * Math.PI * 2.0;
            velocity = outward.m_82541_().m_82490_(.08 + ((seed >>> 30) & 255L) / 255.0 * .08).m_82520_(-Math.sin(phase) * .055, .10 + ((seed >>> 40) & 127L) / 127.0 * .06, Math.cos(phase) * .055);
        }

        /**
         * Samples the flow field at the position, then again half a step ahead and half a tick
         * later, and blends the second sample into the velocity. The blend weight is age / 8
         * clamped to 0.18 to 0.68: 0.18 at age 1, 0.5 at age 4, 0.68 from age 6 on.
         */
        void advance(Session session) {
            age++;
            previousPosition = position;
            double time = session.level.m_46467_();
            Vec3 first = RetractFlowField.velocity(session, this, position, time);
            Vec3 target = RetractFlowField.velocity(session, this, position.m_82549_(first.m_82490_(.5)), time + .5);
            double assimilation = Mth.m_14008_(age / 8.0, .18, .68);
            velocity = velocity.m_82490_(1 - assimilation).m_82549_(target.m_82490_(assimilation));
            position = position.m_82549_(velocity);
        }

        public boolean captureReady() {
            return releaseAge != Integer.MAX_VALUE && age >= releaseAge;
        }

        /**
         * A released shard aims for the anchor height. A held one hovers at a seed-chosen fraction
         * (0.22 to 0.87) between half a block above the bottom of the bounds and 3 below the
         * anchor.
         */
        public double holdingHeight(Session session) {
            if (captureReady()) return session.anchor.f_82480_;
            double random = ((seed >>> 24) & 1023L) / 1023.0;
            return Mth.m_14139_(.22 + random * .65, session.min.m_123342_() + .5, session.anchor.f_82480_ - 3);
        }

        public Vec3 renderPosition(float partialTick) {
            return previousPosition.m_165921_(position, partialTick);
        }

        /**
         * Equals (0.82 * horizon - distance) / (0.5 * horizon), clamped to 0 to 1; with a horizon
         * of 4, a distance of 3.28 gives 0 and 1.28 gives 1.
         */
        public float absorption(Session session, float partialTick) {
            if (!captureReady()) return 0;
            double horizon = session.horizonRadius(partialTick);
            return (float) Mth.m_14008_((horizon * .82 - renderPosition(partialTick).m_82554_(session.anchor)) / Math.max(.001, horizon * .5), 0, 1);
        }

        /**
         * Testing the whole last segment, not just the end point, catches fast shards that cross
         * the mouth within one step. The mouth is 32 percent of the horizon radius.
         */
        boolean swallowed(Session session) {
            if (!captureReady()) return false;
            // Closest point on the last movement segment to the anchor
            Vec3 segment = position.m_82546_(previousPosition);
            Vec3 toAnchor = session.anchor.m_82546_(previousPosition);
            double lengthSqr = segment.m_82556_();
            // A near-zero step uses the previous position as the closest point.
            double along = lengthSqr < 1.0e-6 ? 0 : Mth.m_14008_(toAnchor.m_82526_(segment) / lengthSqr, 0, 1);
            double mouth = session.horizonRadius(0) * .32;
            return previousPosition.m_82549_(segment.m_82490_(along)).m_82557_(session.anchor) < mouth * mouth;
        }
    }
}
