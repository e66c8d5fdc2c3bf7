/*
 * Tracks client-side visual sessions for retract and create operations, keyed by operation id.
 * Begin, batch and end packets feed them, and a client tick advances them. `begin` opens a session
 * with a sound, keeping at most eight. `batch` turns accepted removed-block entries into flying
 * shards. `end` records the result and, on completion, schedules release for held shards. `tick`
 * moves shards through `RetractFlowField`, removes swallowed ones, times the collapse and seal
 * sound, and drops stale, distant or finished sessions. Finished sessions become tombstones for
 * 400 ticks so late packets are ignored. `Session` and `Shard` expose interpolated progress values
 * for rendering, and `primary` picks the session nearest the player.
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
     * On overflow, `begin` removes the first key of the insertion-ordered map, so the oldest
     * session goes first.
     */
    private static final int MAX_SESSIONS = 8;
    /**
     * A failed or cancelled session is dropped once its terminal age exceeds this; `failureFade`
     * has already reached zero by tick 20.
     */
    private static final int FAILURE_TERMINAL_TICKS = 58;
    private static final Map<UUID, Session> ACTIVE = new LinkedHashMap<>();
    /**
     * Maps an operation id to the game time it finished. `tick` drops entries older than 400
     * ticks, and `clearAll` drops them all.
     */
    private static final Map<UUID, Long> TERMINAL_TOMBSTONES = new HashMap<>();

    private RetractDirector() {
    }

    public static boolean accepts(UUID id) {
        // An id stays accepted after its session finishes, until its tombstone expires.
        return ACTIVE.containsKey(id) || TERMINAL_TOMBSTONES.containsKey(id);
    }

    public static void begin(PacketPrefabVisualBegin packet) {
        Minecraft mc = Minecraft.m_91087_();
        // `&&` binds tighter than `||`. The packet is dropped if the mode is neither RETRACT nor
        // CREATE, if there is no level or player, if visuals are off, or if the theme is "silent".
        if (packet.mode() != PacketPrefabVisualBegin.Mode.RETRACT
                && packet.mode() != PacketPrefabVisualBegin.Mode.CREATE
                || mc.f_91073_ == null || mc.f_91074_ == null
                || !PrefabVisualDirector.visualsEnabled() || "silent".equals(packet.theme())) {
            return;
        }
        // A session that has already finished ignores late Begin retransmissions.
        if (TERMINAL_TOMBSTONES.containsKey(packet.operationId())) {
            return;
        }
        Session existing = ACTIVE.get(packet.operationId());
        // A repeated Begin in the same level only refreshes the timeout, keeping the age and
        // shards.
        if (existing != null && existing.level == mc.f_91073_) {
            existing.lastPacketTick = mc.f_91073_.m_46467_();
            return;
        }
        // A session left over from another level is discarded and rebuilt for the current one.
        if (existing != null) {
            ACTIVE.remove(packet.operationId());
        }
        while (ACTIVE.size() >= MAX_SESSIONS) {
            ACTIVE.remove(ACTIVE.keySet().iterator().next());
        }
        Session state = new Session(packet, mc.f_91073_);
        ACTIVE.put(state.id, state);
        mc.f_91073_.m_7785_(state.anchor.f_82479_, state.anchor.f_82480_, state.anchor.f_82481_,
                ModSounds.VOID_RIFT_OPEN.get(), SoundSource.BLOCKS,
                0.9F, 0.72F, false);
    }

    public static void batch(PacketPrefabVisualBatch packet) {
        Session state = ACTIVE.get(packet.operationId());
        Minecraft mc = Minecraft.m_91087_();
        // Batches are ignored once a session is terminal, when its level is no longer current, or
        // when the kind is anything but COMMITTED_REMOVED.
        if (state == null || state.terminal != null || mc.f_91073_ == null
                || state.level != mc.f_91073_
                || packet.kind() != PacketPrefabVisualBatch.Kind.COMMITTED_REMOVED) {
            return;
        }
        // Only a batch the ledger accepts moves the session on; a rejected one changes nothing.
        if (!state.sequences.consume(packet.taskIndex(), packet.sequence(), packet.kind().name())) {
            return;
        }
        state.lastPacketTick = mc.f_91073_.m_46467_();
        // Recording the age here restarts the decay of `activityPulse`.
        state.lastProgressAge = state.age;
        // At most 16 new shards per packet, and at most 256 alive per session.
        int createLimit = 16;
        int liveLimit = 256;
        // Deterministic shuffle by operation seed and block position, so the
        // per-packet creation cap always picks the same subset.
        List<PacketPrefabVisualBatch.Entry> candidates = new ArrayList<>(packet.entries());
        // The sort key is a fixed hash of seed, position and sequence. The order looks random but
        // repeats for the same packet.
        candidates.sort(Comparator.comparingLong(entry ->
                mix(state.seed ^ entry.pos().m_121878_() ^ packet.sequence())));
        int created = 0;
        for (PacketPrefabVisualBatch.Entry entry : candidates) {
            if (created >= createLimit) {
                break;
            }
            BlockState block = Block.m_49803_(entry.blockStateId());
            // Only non-air blocks rendered as a model become shards.
            if (block.m_60795_() || block.m_60799_() != RenderShape.MODEL) {
                continue;
            }
            // The oldest shards, at the deque's front, are dropped to make room.
            while (state.shards.size() >= liveLimit && !state.shards.isEmpty()) {
                state.shards.removeFirst();
            }
            // Shifting the sequence by 32 bits keeps this seed apart from the sort key above.
            long shardSeed = mix(state.seed ^ entry.pos().m_121878_() ^ ((long) packet.sequence() << 32));
            // About one shard in eight is released into the sink after a short
            // hold; the rest are held until the operation completes.
            boolean directFeed = ((shardSeed >>> 9) & 0x7L) == 0L;
            int hold = directFeed ? 4 + (int) ((shardSeed >>> 18) & 7L) : Integer.MAX_VALUE;
            state.shards.addLast(new Shard(entry.pos().m_7949_(), block, shardSeed, hold,
                    state.spawnOrdinal++, state.center));
            created++;
        }
        // Every entry counts, including skipped air and non-model blocks and any beyond the
        // creation cap.
        state.changedBlocks += packet.entries().size();
        // The sound plays at most once every 8 ticks, at the last entry's position. The initial
        // `lastBatchSoundAge` lets the first batch sound at once.
        if (created > 0 && state.age - state.lastBatchSoundAge >= 8) {
            state.lastBatchSoundAge = state.age;
            BlockPos p = packet.entries().get(packet.entries().size() - 1).pos();
            mc.f_91073_.m_245747_(p, ModSounds.WALL_ERUPT.get(), SoundSource.BLOCKS, 0.35F, 0.72F, false);
        }
    }

    public static void end(PacketPrefabVisualEnd packet) {
        Session state = ACTIVE.get(packet.operationId());
        if (state == null || state.terminal != null
                || !state.sequences.terminate()) {
            return;
        }
        state.terminal = packet.result();
        state.terminalAge = 0;
        // Only completion releases held shards, staggered over 4 to 25 ticks by their order among
        // held shards. The third held shard (index 2) with seed bits 27–28 equal to 1 releases at
        // its age + 4 + 6 + 1 = 11. Shards already scheduled keep their release age.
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
        if (mc.f_91073_ == null || mc.f_91074_ == null || !PrefabVisualDirector.visualsEnabled()) {
            // Tombstones go too, so any later packets for old ids can start fresh sessions.
            clearAll();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        TERMINAL_TOMBSTONES.entrySet().removeIf(entry -> now - entry.getValue() > 400L);
        Iterator<Session> iterator = ACTIVE.values().iterator();
        while (iterator.hasNext()) {
            Session state = iterator.next();
            state.age++;
            // Each shard moves one step, and any shard swallowed during that step is removed.
            state.shards.removeIf(shard -> {
                shard.advance(state);
                return shard.swallowed(state);
            });

            // A completed session starts collapsing once every shard has been
            // swallowed, or after 105 terminal ticks at the latest.
            if (state.completed() && state.collapseStartAge < 0
                    && (state.shards.isEmpty() || state.terminalAge >= 105)) {
                state.collapseStartAge = state.terminalAge;
            }

            // The seal cue plays once at the anchor, 40 ticks into the collapse.
            if (state.completed() && state.collapseStartAge >= 0 && !state.sealSoundPlayed
                    && state.terminalAge >= state.collapseStartAge + 40) {
                state.sealSoundPlayed = true;
                mc.f_91073_.m_7785_(state.anchor.f_82479_, state.anchor.f_82480_, state.anchor.f_82481_,
                        ModSounds.VOID_TOUCHED_DEACTIVATE.get(), SoundSource.BLOCKS,
                        1.15F, 0.72F, false);
            }
            // Squared distances are compared. For a radius of 100 the cutoff is 276 blocks; below
            // a radius of 48 it stays at 224.
            double maxDistance = Math.max(224.0, state.radius + 176.0);
            // A session removed here gets no tombstone, so a later Begin for its id can reopen it.
            if (state.level != mc.f_91073_ || now - state.lastPacketTick > 400L
                    || mc.f_91074_.m_20238_(state.center) > maxDistance * maxDistance) {
                iterator.remove();
                continue;
            }
            if (state.terminal != null) {
                state.terminalAge++;
                // A completed session ends 77 ticks after its collapse starts. A non-completed
                // terminal session ends after 59 terminal ticks.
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
    }

    public static Collection<Session> sessions() {
        // The view blocks removal, but the sessions it exposes are live and mutable.
        return Collections.unmodifiableCollection(ACTIVE.values());
    }

    public static Session primary() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null) {
            return null;
        }
        // Returns the session nearest the player in the current level. Returns null if there is
        // none or no player.
        return ACTIVE.values().stream()
                .filter(state -> state.level == mc.f_91073_)
                .min(Comparator.comparingDouble(state -> mc.f_91074_.m_20238_(state.center)))
                .orElse(null);
    }

    public static void clearAll() {
        ACTIVE.clear();
        TERMINAL_TOMBSTONES.clear();
    }

    /**
     * Scrambles the bits so inputs that differ slightly give unrelated outputs; used for shard
     * order and per-shard randomness.
     */
    private static long mix(long value) {
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return value ^ (value >>> 31);
    }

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
        final VisualSequenceLedger sequences = new VisualSequenceLedger();
        /**
         * Ordered oldest first, which is what the cap eviction and the release staggering in `end`
         * rely on.
         */
        final Deque<Shard> shards = new ArrayDeque<>();
        int age;
        int lastProgressAge;
        /**
         * Starts far in the past so the first batch with shards plays its sound.
         */
        int lastBatchSoundAge = -1_000;
        int terminalAge;
        int changedBlocks;
        int spawnOrdinal;
        /**
         * Negative means the collapse has not started. The collapse and explosion curves return 0
         * until then.
         */
        int collapseStartAge = -1;
        boolean sealSoundPlayed;
        long lastPacketTick;
        PacketPrefabVisualEnd.Result terminal;

        Session(PacketPrefabVisualBegin packet, ClientLevel level) {
            this.id = packet.operationId();
            this.level = level;
            this.min = packet.boundsMin();
            this.max = packet.boundsMax();
            this.seed = packet.seed();
            // Bounds are inclusive block coordinates, so +1 centres the volume: x from 0 to 9
            // gives 5.0.
            this.center = new Vec3(
                    (min.m_123341_() + max.m_123341_() + 1) * 0.5,
                    (min.m_123342_() + max.m_123342_() + 1) * 0.5,
                    (min.m_123343_() + max.m_123343_() + 1) * 0.5);
            float sx = max.m_123341_() - min.m_123341_() + 1, sz = max.m_123343_() - min.m_123343_() + 1;
            this.height = Math.max(1, max.m_123342_() - min.m_123342_() + 1);
            // For a 10×4×20 box: sx 10, sz 20, height 4, so the radius is max(10, 4) + 6 = 16.
            this.radius = Math.max(Math.max(sx, sz) * 0.5F, height) + 6.0F;
            // The lift is clamped to 5–14. A width of 20 gives 6.4; a width of 100 would give 16,
            // clamped to 14.
            double lift = Mth.m_14008_(4.0 + Math.max(sx, sz) * 0.12, 5.0, 14.0);
            this.anchor = new Vec3(center.f_82479_, max.m_123342_() + lift, center.f_82481_);
            this.lastPacketTick = level.m_46467_();
            // A late-joining client starts at the elapsed ticks, so the sequence resumes mid-way.
            // The value is kept between 0 and `Integer.MAX_VALUE`.
            if (packet.sequenceStartTick() > 0L) {
                this.age = (int) Math.min(Integer.MAX_VALUE,
                        Math.max(0L, level.m_46467_() - packet.sequenceStartTick()));
            }
        }

        public float stageTime(float partialTick) {
            return age + partialTick;
        }

        /** Collapse progress, rising from 0 to 1 over 42 ticks after the collapse starts. */
        public float collapseProgress(float partialTick) {
            if (collapseStartAge < 0) {
                return 0.0F;
            }
            float t = terminalAge - collapseStartAge + partialTick;
            // Halfway, 0.5, is reached 21 ticks after the collapse starts.
            return Mth.m_14036_(t / 42.0F, 0.0F, 1.0F);
        }

        /**
         * The white detonation front: starts 38 ticks into the collapse and
         * reaches full strength 22 ticks later.
         */
        public float explosionProgress(float partialTick) {
            if (collapseStartAge < 0) {
                return 0.0F;
            }
            return Mth.m_14036_((terminalAge - collapseStartAge + partialTick - 38.0F) / 22.0F,
                    0.0F, 1.0F);
        }

        /**
         * A brief whitening of the swallowing throat on completion: fades in
         * from terminal tick 4 and out again between ticks 34 and 44.
         */
        public float swallowPulse(float partialTick) {
            if (!completed()) {
                return 0.0F;
            }
            float t = terminalAge + partialTick;
            // Full strength from terminal tick 22 to 34. At t = 13 the value is 0.5.
            return Mth.m_14036_((t - 4.0F) / 18.0F, 0.0F, 1.0F)
                    * (1.0F - Mth.m_14036_((t - 34.0F) / 10.0F, 0.0F, 1.0F));
        }

        /**
         * A decaying note when a batch changes the site.
         */
        public float activityPulse(float partialTick) {
            float since = age - lastProgressAge + partialTick;
            // Zero until a batch is accepted at a positive age; after that it falls to zero over
            // 14 ticks.
            return lastProgressAge <= 0 ? 0.0F : 1.0F - Mth.m_14036_(since / 14.0F, 0.0F, 1.0F);
        }

        public float drainStrength() {
            if (!completed()) {
                return 0.0F;
            }
            // Zero through terminal tick 3, rising to 1 by tick 21.
            return Mth.m_14036_((terminalAge - 3.0F) / 18.0F, 0.0F, 1.0F);
        }

        public float failureFade(float partialTick) {
            if (terminal == null || terminal == PacketPrefabVisualEnd.Result.COMPLETED) {
                return 1.0F;
            }
            // Stays 1 while running or completed; otherwise falls to 0 over 20 terminal ticks.
            return 1.0F - Mth.m_14036_((terminalAge + partialTick) / 20.0F, 0.0F, 1.0F);
        }

        public boolean completed() {
            return terminal == PacketPrefabVisualEnd.Result.COMPLETED;
        }

        public Collection<Shard> shards() {
            // Returns the live deque itself, not a copy.
            return shards;
        }
    }

    public static final class Shard {
        public final BlockPos source;
        public final BlockState state;
        public final long seed;
        public final int slot;
        int age;
        /** Age at which the shard is released to the sink; Integer.MAX_VALUE while held. */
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
            // Only the horizontal direction from the centre is kept. A shard straight above or
            // below the centre falls back to +x.
            Vec3 outward = position.m_82546_(center);
            outward = new Vec3(outward.f_82479_, 0.0, outward.f_82481_);
            if (outward.m_82556_() < 1.0E-4) {
                outward = new Vec3(1.0, 0.0, 0.0);
            }
            // The start velocity has three parts: an outward speed of 0.08–0.16, a lift of
            // 0.10–0.16, and a sideways push of 0.055 at a seed-chosen angle.
            double phase = ((seed >>> 8) & 1023) / 1023.0 * Math.PI * 2.0;
            velocity = outward.m_82541_().m_82490_(0.08 + ((seed >>> 30) & 255) / 255.0 * 0.08)
                    .m_82520_(-Math.sin(phase) * 0.055, 0.10 + ((seed >>> 40) & 127) / 127.0 * 0.06,
                            Math.cos(phase) * 0.055);
        }

        void advance(Session session) {
            age++;
            previousPosition = position;
            double time = session.level.m_46467_();
            // Midpoint (RK2) sample of the flow field, blended into the current velocity.
            Vec3 first = RetractFlowField.velocity(session, this, position, time);
            Vec3 target = RetractFlowField.velocity(session, this, position.m_82549_(first.m_82490_(0.5)),
                    time + 0.5);
            // The blend weight grows with age. Age 1 gives 0.18 (0.125 clamped up), age 4 gives
            // 0.5, and age 6 or more gives 0.68 (0.75 clamped down).
            double assimilation = Mth.m_14008_((double) age / 8.0, 0.18, 0.68);
            velocity = velocity.m_82490_(1.0 - assimilation).m_82549_(target.m_82490_(assimilation));
            position = position.m_82549_(velocity);
        }

        public boolean captureReady() {
            return releaseAge != Integer.MAX_VALUE && age >= releaseAge;
        }

        public double holdingHeight(Session session) {
            if (captureReady()) {
                return session.anchor.f_82480_;
            }
            double random = ((seed >>> 24) & 1023) / 1023.0;
            // Held shards keep a per-seed height between the bottom of the bounds plus 0.5 and 3
            // below the anchor. Released shards target the anchor's height.
            return Mth.m_14139_(0.22 + random * 0.65, session.min.m_123342_() + 0.5, session.anchor.f_82480_ - 3.0);
        }

        public Vec3 renderPosition(float partialTick) {
            return previousPosition.m_165921_(position, partialTick);
        }

        /** Non-zero only for a released shard close to the anchor. */
        public float absorption(Session session) {
            if (!captureReady()) {
                return 0.0F;
            }
            // Reaches 1 at the anchor and 0 at 2.4 blocks or more. At 1.2 blocks it is 0.5.
            return (float) Mth.m_14008_(1.0 - position.m_82554_(session.anchor) / 2.4, 0.0, 1.0);
        }

        /** Swept, not point-in-time, because a strong current can cross the sink. */
        boolean swallowed(Session session) {
            if (!captureReady()) {
                // A held shard may pass through the sink without being swallowed.
                return false;
            }
            Vec3 segment = position.m_82546_(previousPosition);
            Vec3 toAnchor = session.anchor.m_82546_(previousPosition);
            double lengthSqr = segment.m_82556_();
            double along = lengthSqr < 1.0E-6 ? 0.0
                    : Mth.m_14008_(toAnchor.m_82526_(segment) / lengthSqr, 0.0, 1.0);
            // Finds the point on this tick's path nearest the anchor and counts the shard as
            // swallowed within 0.6 blocks (0.36 squared). A step of near-zero length tests the
            // previous position.
            return previousPosition.m_82549_(segment.m_82490_(along)).m_82557_(session.anchor) < 0.36;
        }
    }
}
