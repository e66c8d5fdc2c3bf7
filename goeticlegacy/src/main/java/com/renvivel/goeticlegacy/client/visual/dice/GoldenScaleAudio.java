/*
 * Drives the client-side sound for a golden-scale ritual at an altar block entity. Each synced
 * GoldenScaleView goes through onReceive into a per-altar Session. Its Timeline turns the view's
 * tick into Cue events, and a bit set makes sure each cue fires at most once, even across resyncs
 * and late joins. emitCues maps each cue to one-shot sounds, which play at once or wait in a
 * shared 64-entry delay queue drained by tickDelayed. syncAmbient starts, retunes or fades one
 * looping sound per session. Between syncs, tickAltar lets the Timeline predict roll beats up to 4
 * ticks ahead. Sessions and pending sounds are static state, wiped on logout.
 */
package com.renvivel.goeticlegacy.client.visual.dice;

import com.Polarice3.Goety.init.ModSounds;
import com.renvivel.goeticlegacy.common.dice.GoldenRoll;
import com.renvivel.goeticlegacy.common.dice.GoldenScaleView;
import com.renvivel.goeticlegacy.network.item.GoldenDiceNetwork;
import com.renvivel.goeticlegacy.network.item.PacketGoldenRitualResult;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", value = Dist.CLIENT)
public final class GoldenScaleAudio {

    /**
     * Squared distance limit for the listener: 32 blocks, so 1024; every play path compares a
     * squared distance against it.
     */
    private static final double AUDIBLE_RANGE_SQR = 32.0 * 32.0;

    /**
     * Cap on the shared delay queue; once it is full, schedule drops the oldest pending sound to
     * make room.
     */
    private static final int MAX_SCHEDULED = 64;

    /**
     * Ticks an offering takes from its consume tick to its landing tick.
     */
    static final int FLIGHT_TICKS = 15;
    /**
     * A coin's roll beats start this many ticks before its consume tick.
     */
    static final int COIN_ROLL_TICKS = 28;
    /**
     * A non-coin die's roll beats start this many ticks before its consume tick.
     */
    static final int DIE_ROLL_TICKS = 34;
    /**
     * The main die's roll beats start this many ticks before the ritual's duration.
     */
    static final int MAIN_ROLL_LEAD = 48;
    /**
     * Client ticks without a fresh sync after which predicted beats and the ambient loop are
     * paused.
     */
    static final int STALL_TICKS = 9;

    /**
     * Beat offsets from a coin's roll start; offering 0 consumes at 60 and starts rolling at 32,
     * so its beats fall on ticks 34, 39, 45 and 52.
     */
    private static final int[] COIN_ROLL_OFFSETS = {2, 7, 13, 20};
    /**
     * Offering 0 as a die starts rolling at 60 - 34 = 26, so its beats fall on ticks 28, 34, 42
     * and 51.
     */
    private static final int[] DIE_ROLL_OFFSETS = {2, 8, 16, 25};
    /**
     * Five main-die beats; with a duration of 300 they would fall on ticks 256, 260, 263, 269 and
     * 273.
     */
    private static final int[] MAIN_ROLL_OFFSETS = {4, 8, 11, 17, 21};

    public enum CueKind {
        OPEN,
        ROLL_COIN_BEAT,
        ROLL_DIE_BEAT,
        OFFERING_CONSUME,
        OFFERING_LAND_RIGHT,
        THRESHOLD_CROSSED,
        MAIN_ROLL_BEAT,
        MAIN_LAUNCH,
        MAIN_LAND_LEFT,
        SETTLE_SUCCESS,
        SETTLE_FAILURE,
        INTERRUPTED
    }

    /**
     * index is the offering slot, or -1 for altar-wide cues; step is the beat number within a
     * roll; anchor is the block the sound is placed from; ratio is the offering's points scaled by
     * its maximum, used to shift pitch.
     */
    public record Cue(CueKind kind, int index, int step, BlockPos anchor, float ratio) {}

    /**
     * Holds one ritual instance's cue schedule on the client and records which cues have already
     * fired. accept and tick must run on the same thread as the rest of this class, because the
     * state is not guarded.
     */
    public static final class Timeline {
        private final UUID instance;
        /**
         * Server tick of the first view seen; cues scheduled at or before it are never played, so
         * a late joiner does not hear a burst of past events.
         */
        private final int firstTrackedTick;
        private final int count;
        private final int duration;
        /**
         * Points the landed offerings must reach to trigger THRESHOLD_CROSSED, read from the sides
         * of the main die's upgrade.
         */
        private final int baseThreshold;
        /**
         * With a duration of 300, the main die launches at 275 and lands at 283.
         */
        private final int mainRevealTick;
        private final int mainLandTick;
        private final int mainRollStart;
        // One bit per cue; each offering owns 8 bits, the main die's bits follow after all offerings.
        private final BitSet claimed = new BitSet();

        private GoldenScaleView view;
        /**
         * Newest server tick accepted; older views are ignored, so this value only moves forward.
         */
        private int lastAuthoritativeTick;
        /**
         * Tick up to which roll beats have been handled. It can run up to 4 ticks ahead of
         * lastAuthoritativeTick through tick() prediction.
         */
        private int lastRollCursor;
        private int stalledClientTicks;
        /**
         * Guards OPEN, TERMINAL and the threshold cue; each is a once-only event outside the bit
         * set.
         */
        private boolean openClaimed;
        private boolean thresholdCrossed;
        private boolean terminalClaimed;
        private boolean ambientActive;

        public Timeline(GoldenScaleView initial, int endAge) {
            this.instance = initial.instance();
            this.view = initial;
            this.firstTrackedTick = initial.ticks();
            this.count = initial.offerings().size();
            this.duration = GoldenScaleView.duration(count);
            this.baseThreshold = initial.main().upgrade().sides();
            // The offsets of -25 and +8 fix the main launch and land ticks relative to the end of
            // the ritual.
            this.mainRevealTick = duration - 25;
            this.mainLandTick = mainRevealTick + 8;
            this.mainRollStart = duration - MAIN_ROLL_LEAD;
            this.lastAuthoritativeTick = initial.ticks();
            this.lastRollCursor = initial.ticks();
            // A first view past tick 4 treats the opening as already heard, so OPEN is never
            // played for it.
            this.openClaimed = firstTrackedTick > 4;

            // Sums the points of offerings already landed at the first view. This stops a late
            // joiner from hearing a threshold crossing that happened before they arrived.
            int landedSum = 0;
            for (int i = 0; i < initial.spentOfferings(); i++) {
                var offering = initial.offerings().get(i);
                int consumeTick = (i + 1) * 60;
                int landTick = consumeTick + FLIGHT_TICKS;
                if (initial.ticks() >= landTick) {
                    landedSum += offering.points();
                }
            }
            this.thresholdCrossed = landedSum >= baseThreshold;
            // A ritual that ended more than 2 age units before the first view skips its settle or
            // interrupt cue.
            if (initial.end() != GoldenScaleView.End.ACTIVE && endAge > 2) {
                this.terminalClaimed = true;
            }
            // Marks every consume, land, launch and beat bit at or before the first tick as
            // claimed.
            preclaimUpTo(firstTrackedTick);
        }

        public UUID instance() {
            return instance;
        }

        public boolean ambientActive() {
            return ambientActive;
        }

        /**
         * Fraction of the duration reached by the last synced tick; 0 when duration is not
         * positive. It feeds the ambient loop's volume and pitch.
         */
        public float progress() {
            return duration <= 0 ? 0f : Mth.m_14036_((float) lastAuthoritativeTick / duration, 0f, 1f);
        }

        /**
         * True from the last offering's consume tick onward; with 3 offerings, that is from tick
         * 180.
         */
        public boolean finalPhase() {
            return lastAuthoritativeTick >= count * 60;
        }

        public boolean terminal() {
            return view.end() != GoldenScaleView.End.ACTIVE;
        }

        /**
         * Applies a newer synced view and returns the cues now due. A view for another instance,
         * or with fewer ticks than already seen, changes nothing and returns no cues.
         */
        public List<Cue> accept(GoldenScaleView next, int endAge, BlockPos altarPos) {
            if (!next.instance().equals(instance) || next.ticks() < lastAuthoritativeTick) {
                return List.of();
            }

                // An equal tick is still accepted, so a change such as the end state is seen, but
                // it does not reset the stall count or advance beats.
                boolean progressed = next.ticks() > lastAuthoritativeTick;
                if (progressed) {
                    stalledClientTicks = 0;
                }
            view = next;
            lastAuthoritativeTick = next.ticks();
            // A jump of more than 7 ticks past the roll cursor silently claims the skipped beats
            // instead of playing them all at once. Example: cursor 100 and view 110 claims every
            // beat up to 110, while cursor 100 and view 106 lets advanceRollCursor play the beats
            // in 101..106.
            if (next.ticks() > lastRollCursor && next.ticks() - lastRollCursor > 7) {
                preclaimRollsUpTo(next.ticks());
                lastRollCursor = next.ticks();
            }

            List<Cue> due = new ArrayList<>();
            evaluateAuthoritative(altarPos, endAge, due);
            // Roll beats only advance while the ritual is active and the tick really moved
            // forward.
            if (view.end() == GoldenScaleView.End.ACTIVE && progressed) {
                advanceRollCursor(next.ticks(), altarPos, due);
            }
            // The loop runs only for an active ritual past tick 0 that has not stalled.
            ambientActive = view.end() == GoldenScaleView.End.ACTIVE
                    && lastAuthoritativeTick >= 1
                    && stalledClientTicks < STALL_TICKS;
            return due;
        }

        /**
         * Client-side prediction between syncs. It may emit OPEN and roll beats, but never
         * consume, land, main or settle cues, which wait for authoritative views. Returns no cues
         * after the ritual ends or once the stall limit is reached.
         */
        public List<Cue> tick(int clientTicksSinceSync, BlockPos altarPos) {
            if (view.end() != GoldenScaleView.End.ACTIVE) {
                ambientActive = false;
                return List.of();
            }
                // The caller's count since the last sync doubles as the stall measure; a negative
                // count is treated as 0.
                stalledClientTicks = Math.max(0, clientTicksSinceSync);
                if (stalledClientTicks >= STALL_TICKS) {
                    ambientActive = false;
                return List.of();
            }
            ambientActive = lastAuthoritativeTick >= 1;
            // Prediction reaches at most 4 ticks past the last synced tick and stays below the
            // duration. Example: synced 100 with 7 client ticks since gives target 104; with 2
            // ticks, 102.
            int boundedRollTick = Math.min(
                    duration - 1,
                    lastAuthoritativeTick + Math.min(4, Math.max(0, clientTicksSinceSync))
                );

            List<Cue> due = new ArrayList<>();
            if (!openClaimed && lastAuthoritativeTick >= 1) {
                openClaimed = true;
                due.add(new Cue(CueKind.OPEN, -1, 0, altarPos, 0f));
            }
            advanceRollCursor(boundedRollTick, altarPos, due);
            return due;
        }

        /**
         * Emits cues that depend on the synced view rather than on prediction: OPEN, per-offering
         * consume and land, the threshold crossing, the main launch and land, and the terminal
         * cue.
         */
        private void evaluateAuthoritative(BlockPos altarPos, int endAge, List<Cue> due) {
            int ticks = view.ticks();
            if (!openClaimed && ticks >= 1) {
                openClaimed = true;
                due.add(new Cue(CueKind.OPEN, -1, 0, altarPos, 0f));
            }

            // An interrupted ritual stops the loop, emits at most one INTERRUPTED cue, and returns
            // early, so none of the later cues in this view are emitted.
            if (view.end() == GoldenScaleView.End.INTERRUPTED) {
                ambientActive = false;
                if (!terminalClaimed) {
                    terminalClaimed = true;
                    if (endAge <= 2) {
                        due.add(new Cue(CueKind.INTERRUPTED, -1, 0, altarPos, 0f));
                    }
                }
                return;
            }

            // The running sum includes offerings whose land cue was already claimed, so the
            // threshold test sees the true total at each landing.
            int landedSum = 0;
            for (int i = 0; i < view.spentOfferings(); i++) {
                var offering = view.offerings().get(i);
                int consumeTick = (i + 1) * 60;
                int landTick = consumeTick + FLIGHT_TICKS;
                // A coin's maximum is 1; for any other die it is the face value at its last side
                // index.
                int maxPoints = offering.kind() == GoldenRoll.Die.COIN
                        ? 1
                        : offering.kind().face(offering.kind().sides() - 1);
                // max(1, …) avoids division by zero. Example: 3 points on a die whose top face is
                // 6 gives ratio 0.5.
                float ratio = Mth.m_14036_((float) offering.points() / Math.max(1, maxPoints), 0f, 1f);

                // claim runs before the firstTrackedTick test, so the bit is used up even when the
                // cue is suppressed.
                if (ticks >= consumeTick && claim(consumeBit(i)) && consumeTick > firstTrackedTick) {
                    due.add(new Cue(CueKind.OFFERING_CONSUME, i, 0, offering.pos(), ratio));
                }
                if (ticks >= landTick) {
                    int before = landedSum;
                    landedSum += offering.points();
                    if (claim(landBit(i)) && landTick > firstTrackedTick) {
                        due.add(new Cue(CueKind.OFFERING_LAND_RIGHT, i, 0, altarPos, ratio));
                        // Only the landing that moves the sum from below the threshold to at or
                        // above it fires the cue. Example: threshold 6 with landings of 4 then 3
                        // fires on index 1, when the sum goes from 4 to 7.
                        if (!thresholdCrossed && before < baseThreshold && landedSum >= baseThreshold) {
                            thresholdCrossed = true;
                            due.add(new Cue(CueKind.THRESHOLD_CROSSED, i, 0, altarPos, 1f));
                        }
                    }
                }
            }

            // Main-die cues wait until the view carries a face other than -1, even if the reveal
            // tick has passed.
            if (view.mainFace() != -1 && ticks >= mainRevealTick && claim(mainLaunchBit())
                    && mainRevealTick > firstTrackedTick) {
                due.add(new Cue(CueKind.MAIN_LAUNCH, -1, 0, altarPos, 0f));
            }
            if (view.mainFace() != -1 && ticks >= mainLandTick && claim(mainLandBit())
                    && mainLandTick > firstTrackedTick) {
                due.add(new Cue(CueKind.MAIN_LAND_LEFT, -1, 0, altarPos, 0f));
            }

            // A success or failure cue plays once per instance, and only if the end is recent
            // (endAge of 2 or less). Either way the loop is marked inactive.
            if ((view.end() == GoldenScaleView.End.SUCCESS || view.end() == GoldenScaleView.End.FAILURE)
                    && !terminalClaimed) {
                terminalClaimed = true;
                ambientActive = false;
                if (endAge <= 2) {
                    due.add(new Cue(view.end() == GoldenScaleView.End.SUCCESS
                            ? CueKind.SETTLE_SUCCESS : CueKind.SETTLE_FAILURE, -1, 0, altarPos, 0f));
                }
            }
        }

        /**
         * Emits the roll beats whose ticks fall in the half-open window (previous cursor,
         * targetTick], then moves the cursor to targetTick. The claim bits keep a beat from
         * playing twice if both prediction and sync reach it.
         */
        private void advanceRollCursor(int targetTick, BlockPos altarPos, List<Cue> due) {
            if (targetTick <= lastRollCursor) {
                return;
            }
            int prev = lastRollCursor;
            lastRollCursor = targetTick;

            // Each offering's beats are anchored at its own block position, and coins and dice use
            // different start leads and offsets.
            for (int i = 0; i < count; i++) {
                var offering = view.offerings().get(i);
                int consumeTick = (i + 1) * 60;
                boolean coin = offering.kind() == GoldenRoll.Die.COIN;
                int rollStart = consumeTick - (coin ? COIN_ROLL_TICKS : DIE_ROLL_TICKS);
                int[] offsets = coin ? COIN_ROLL_OFFSETS : DIE_ROLL_OFFSETS;
                for (int s = 0; s < offsets.length; s++) {
                    int beatTick = rollStart + offsets[s];
                    if (beatTick > prev && beatTick <= targetTick && claim(rollBit(i, s))) {
                        due.add(new Cue(coin ? CueKind.ROLL_COIN_BEAT : CueKind.ROLL_DIE_BEAT,
                                i, s, offering.pos(), 0f));
                    }
                }
            }

            // Main beats sit at a fixed lead before the duration, after every offering's beats.
            for (int s = 0; s < MAIN_ROLL_OFFSETS.length; s++) {
                int beatTick = mainRollStart + MAIN_ROLL_OFFSETS[s];
                if (beatTick > prev && beatTick <= targetTick && claim(mainRollBit(s))) {
                    due.add(new Cue(CueKind.MAIN_ROLL_BEAT, -1, s, altarPos, 0f));
                }
            }
        }

        /**
         * Marks as claimed every cue scheduled at or before tick, without emitting anything. Only
         * the constructor calls it.
         */
        private void preclaimUpTo(int tick) {
            for (int i = 0; i < count; i++) {
                int consumeTick = (i + 1) * 60;
                int landTick = consumeTick + FLIGHT_TICKS;
                if (tick >= consumeTick) {
                    claimed.set(consumeBit(i));
                }
                if (tick >= landTick) {
                    claimed.set(landBit(i));
                }
            }
            if (tick >= mainRevealTick) {
                claimed.set(mainLaunchBit());
            }
            if (tick >= mainLandTick) {
                claimed.set(mainLandBit());
            }
            preclaimRollsUpTo(tick);
        }

        /**
         * Claims every roll beat at or before tick. accept also calls this to skip beats lost to a
         * large sync gap.
         */
        private void preclaimRollsUpTo(int tick) {
            for (int i = 0; i < count; i++) {
                var offering = view.offerings().get(i);
                int consumeTick = (i + 1) * 60;
                boolean coin = offering.kind() == GoldenRoll.Die.COIN;
                int rollStart = consumeTick - (coin ? COIN_ROLL_TICKS : DIE_ROLL_TICKS);
                int[] offsets = coin ? COIN_ROLL_OFFSETS : DIE_ROLL_OFFSETS;
                for (int s = 0; s < offsets.length; s++) {
                    if (tick >= rollStart + offsets[s]) {
                        claimed.set(rollBit(i, s));
                    }
                }
            }
            for (int s = 0; s < MAIN_ROLL_OFFSETS.length; s++) {
                if (tick >= mainRollStart + MAIN_ROLL_OFFSETS[s]) {
                    claimed.set(mainRollBit(s));
                }
            }
        }

        /**
         * Test-and-set: returns true only the first time a bit is claimed, which is what limits
         * each cue to one play.
         */
        private boolean claim(int bit) {
            if (claimed.get(bit)) {
                return false;
            }
            claimed.set(bit);
            return true;
        }

        /**
         * Offering i uses bit i*8 to consume, i*8+1 to land and i*8+2..5 for up to four roll
         * beats. With 2 offerings, the main die uses 26 to launch, 27 to land and 28..32 for its
         * five beats.
         */
        private static int consumeBit(int i) { return i * 8; }
        private static int landBit(int i) { return i * 8 + 1; }
        private static int rollBit(int i, int step) { return i * 8 + 2 + step; }
        private int mainLaunchBit() { return count * 8 + 10; }
        private int mainLandBit() { return count * 8 + 11; }
        private int mainRollBit(int step) { return count * 8 + 12 + step; }
    }

    /**
     * Per-altar audio state: the cue timeline, the active loop (if any), and the two pan positions
     * used for landing sounds.
     */
    private static final class Session {
        final Timeline timeline;
        AmbientLoop loop;
        Vec3 leftPanPos;
        Vec3 rightPanPos;

        /**
         * Pan positions start 1.12 blocks to each side of, and 0.56 below, a point 2.54 above the
         * altar; updatePanAnchors can later replace them.
         */
        Session(Timeline timeline, BlockPos altarPos) {
            this.timeline = timeline;
            Vec3 center = Vec3.m_82539_(altarPos).m_82520_(0, 2.54d, 0);
            this.leftPanPos = center.m_82520_(-1.12d, -0.56d, 0d);
            this.rightPanPos = center.m_82520_(1.12d, -0.56d, 0d);
        }
    }

    /**
     * A sound waiting in the shared delay queue. owner is the altar it belongs to, so the sound
     * can be dropped with that session; it is null for sounds that belong to no session.
     */
    private static final class ScheduledSound {
        final BlockEntity owner;
        final SoundEvent sound;
        final Vec3 pos;
        final float volume;
        final float pitch;
        int delayTicks;

        ScheduledSound(BlockEntity owner, SoundEvent sound, Vec3 pos,
                       float volume, float pitch, int delayTicks) {
            this.owner = owner;
            this.sound = sound;
            this.pos = pos;
            this.volume = volume;
            this.pitch = pitch;
            this.delayTicks = delayTicks;
        }
    }

    /**
     * Repeating ambient sound placed at the scale's center. It eases toward the target level and
     * pitch on each tick instead of jumping, and ends itself after fading out.
     */
    private static final class AmbientLoop extends AbstractTickableSoundInstance {
        private float targetVolume;
        private float targetPitch;
        private boolean stopping;

        /**
         * Starts almost silent at level 0.015 and rises toward the target, so the loop fades in.
         */
        AmbientLoop(Vec3 pos) {
            super(SoundEvents.f_11737_, SoundSource.BLOCKS, RandomSource.m_216327_());
            this.f_119575_ = pos.f_82479_;
            this.f_119576_ = pos.f_82480_;
            this.f_119577_ = pos.f_82481_;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.015f;
            this.f_119574_ = 1.08f;
            this.targetVolume = 0.20f;
            this.targetPitch = 1.08f;
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
        }

        /**
         * While active, the loop aims for the given level and pitch. Inactive sends the level to 0
         * and marks the loop as stopping, and the pitch target stays as it was.
         */
        void updateTarget(float vol, float pitch, boolean active) {
            if (!active) {
                stopping = true;
                targetVolume = 0f;
            } else {
                stopping = false;
                targetVolume = vol;
                targetPitch = pitch;
            }
        }

        /**
         * Starts a fade to zero; the loop ends itself once the level is low enough.
         */
        void fadeOutNow() {
            stopping = true;
            targetVolume = 0f;
        }

        @Override
        public void m_7788_() {
            // Each step closes 15% of the gap to the target level while active and 27.5% while
            // stopping. From 0.24, a stopping loop shrinks by a factor of 0.725 per step and falls
            // to 0.008 or below after 11 steps.
            float rate = stopping ? 0.055f : 0.030f;
            f_119573_ += (targetVolume - f_119573_) * rate * 5f;
            f_119574_ += (targetPitch - f_119574_) * 0.14f;
            // At 0.008 or below, a stopping loop is set to zero and ended through the inherited
            // call on the next line.
            if (stopping && f_119573_ <= 0.008f) {
                f_119573_ = 0f;
                m_119609_();
            }
        }

        @Override
        public boolean m_7784_() {
            return true;
        }
    }

    /**
     * Sessions keyed by altar block entity; a new ritual instance at the same altar replaces the
     * old session.
     */
    private static final Map<BlockEntity, Session> SESSIONS = new LinkedHashMap<>();
    /**
     * Pending delayed sounds from every altar plus the ritual-result sounds, drained in insertion
     * order by tickDelayed.
     */
    private static final List<ScheduledSound> SCHEDULED = new ArrayList<>();
    private static final RandomSource RANDOM = RandomSource.m_216327_();

    private GoldenScaleAudio() {}

    /**
     * Entry point for each synced view. A missing session, or one with a different instance id, is
     * stopped and replaced before the view is applied. Afterwards the cues are played and the loop
     * is brought in line.
     */
    static void onReceive(BlockEntity altar, GoldenScaleView view, int endAge) {
        Session session = SESSIONS.get(altar);
        List<Cue> cues;
        if (session == null || !session.timeline.instance().equals(view.instance())) {
            if (session != null) {
                stopSession(altar, session);
            }
            Timeline timeline = new Timeline(view, endAge);
            session = new Session(timeline, altar.m_58899_());
            SESSIONS.put(altar, session);
            // The new timeline accepts the same view it was built from. That tick is not ahead, so
            // no beats play, and preclaimed cues stay silent. Only OPEN (first tick 1..4) or a
            // recent end cue can come out of it.
            cues = timeline.accept(view, endAge, altar.m_58899_());
        } else {
            cues = session.timeline.accept(view, endAge, altar.m_58899_());
        }
        emitCues(altar, session, cues);
        syncAmbient(altar, session);
    }

    /**
     * Replaces the positions used by the land cues; it does nothing if no session exists yet.
     */
    static void updatePanAnchors(BlockEntity altar, Vec3 leftPan, Vec3 rightPan) {
        Session session = SESSIONS.get(altar);
        if (session != null) {
            session.leftPanPos = leftPan;
            session.rightPanPos = rightPan;
        }
    }

    /**
     * Per-client-tick hook for one altar; it predicts beats and keeps the loop state current. It
     * does nothing before the first view arrives.
     */
    static void tickAltar(BlockEntity altar, int clientTicksSinceSync) {
        Session session = SESSIONS.get(altar);
        if (session == null) {
            return;
        }
        List<Cue> cues = session.timeline.tick(clientTicksSinceSync, altar.m_58899_());
        emitCues(altar, session, cues);
        syncAmbient(altar, session);
    }

    /**
     * Advances every delayed sound by one tick, so a delay of 1 plays on the next call.
     */
    static void tickDelayed() {
        if (SCHEDULED.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // With no level, the whole queue is dropped without playing anything.
        if (mc.f_91073_ == null) {
            SCHEDULED.clear();
            return;
        }
        Iterator<ScheduledSound> it = SCHEDULED.iterator();
        while (it.hasNext()) {
            ScheduledSound item = it.next();
            // Sounds whose owning altar fails the owner check are discarded without playing.
            // Ownerless entries skip this check.
            if (item.owner != null && item.owner.m_58901_()) {
                it.remove();
                continue;
            }
            // The entry is removed before playing, and playNow checks the listener range again at
            // play time.
            if (--item.delayTicks <= 0) {
                it.remove();
                playNow(mc, item.sound, item.pos, item.volume, item.pitch);
            }
        }
    }

    /**
     * Ends an altar's session: its loop is stopped and its pending sounds are cancelled.
     */
    static void remove(BlockEntity altar) {
        Session session = SESSIONS.remove(altar);
        if (session != null) {
            stopSession(altar, session);
        }
    }

    /**
     * Stops every loop at once, without a fade, and empties both shared collections; onLogout
     * relies on this.
     */
    static void clear() {
        Minecraft mc = Minecraft.m_91087_();
        for (Session session : SESSIONS.values()) {
            if (session.loop != null) {
                mc.m_91106_().m_120399_(session.loop);
                session.loop = null;
            }
        }
        SESSIONS.clear();
        SCHEDULED.clear();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        clear();
    }

    /**
     * Plays a two-sound flourish at an altar for a ritual result that has both the wash and
     * success flags set. It only runs when the packet's dimension matches the current level and
     * the point is in hearing range.
     */
    @SubscribeEvent
    public static void onRitualResult(GoldenDiceNetwork.Receipt event) {
        if (!(event.payload() instanceof PacketGoldenRitualResult packet) || !packet.wash() || !packet.success()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || !packet.dimension().equals(level.m_46472_().m_135782_())) {
            return;
        }
        // The point sits 0.40 above the result's altar position.
        Vec3 pos = Vec3.m_82512_(packet.altar()).m_82520_(0, 0.40d, 0);
        if (!audible(mc, pos)) {
            return;
        }
        // Delays of 1 and 3 ticks with a null owner, so stopSession and INTERRUPTED never cancel
        // these.
        schedule(null, ModSounds.CAULDRON_CHIMES.get(), pos, 0.48f, 1.28f, 1);
        schedule(null, SoundEvents.f_276532_, pos, 0.46f, 1.45f, 3);
    }

    /**
     * Asks the loop to fade, then stops it through the sound manager. The loop reference is
     * cleared and every delayed sound owned by this altar is cancelled.
     */
    private static void stopSession(BlockEntity altar, Session session) {
        if (session.loop != null) {
            session.loop.fadeOutNow();
            Minecraft.m_91087_().m_91106_().m_120399_(session.loop);
            session.loop = null;
        }
        SCHEDULED.removeIf(item -> item.owner == altar);
    }

    /**
     * Decides whether this session's loop should be running and starts, retunes or fades it to
     * match. Call after each batch of cues.
     */
    private static void syncAmbient(BlockEntity altar, Session session) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 center = Vec3.m_82539_(altar.m_58899_()).m_82520_(0, 2.54, 0);
        boolean shouldRun = session.timeline.ambientActive()
                && !altar.m_58901_()
                && audible(mc, center);

        // The loop fades instead of stopping abruptly. The reference is only dropped once the
        // manager check on it fails, so a quick resume can reuse the fading loop.
        if (!shouldRun) {
            if (session.loop != null) {
                session.loop.fadeOutNow();
                if (!mc.m_91106_().m_120403_(session.loop)) {
                    session.loop = null;
                }
            }
            return;
        }

        float progress = session.timeline.progress();
        boolean finalPhase = session.timeline.finalPhase();
        // Before the final phase the level goes from 0.204 at progress 0 to 0.264 at 1, and the
        // pitch from 1.08 to about 1.145. The final phase sets 0.30 and about 1.21.
        float vol = 0.24f * (finalPhase ? 1.25f : 0.85f + 0.25f * progress);
        float pitch = 1.08f * (finalPhase ? 1.12f : 1.0f + 0.06f * progress);

        // A loop the manager still reports is retuned; otherwise a fresh loop is created and
        // handed to the manager, starting from its near-silent initial level.
        if (session.loop != null && mc.m_91106_().m_120403_(session.loop)) {
            session.loop.updateTarget(vol, pitch, true);
        } else {
            session.loop = new AmbientLoop(center);
            session.loop.updateTarget(vol, pitch, true);
            mc.m_91106_().m_120367_(session.loop);
        }
    }

    /**
     * Plays each cue's sounds at positions derived from the altar, the cue's anchor or the pan
     * positions. Nothing plays if there is no level or the scale center is out of range.
     */
    private static void emitCues(BlockEntity altar, Session session, List<Cue> cues) {
        if (cues.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        Vec3 altarCenter = Vec3.m_82539_(altar.m_58899_()).m_82520_(0, 1.5d, 0);
        Vec3 scaleCenter = Vec3.m_82539_(altar.m_58899_()).m_82520_(0, 2.54d, 0);
        if (!audible(mc, scaleCenter)) {
            return;
        }

        for (Cue cue : cues) {
            // Offset 1.25 above the cue's anchor block; only per-offering cues use it.
            Vec3 pedPos = Vec3.m_82539_(cue.anchor()).m_82520_(0, 1.25d, 0);
            switch (cue.kind()) {
                case OPEN -> {
                    play(altar, SoundEvents.f_11736_,
                            scaleCenter, 0.38f, 1.35f, 0);
                    play(altar, ModSounds.VOID_VAULT_OPEN_SHUTTER.get(),
                            scaleCenter, 0.44f, 1.15f, 2);
                }
                case ROLL_COIN_BEAT -> {
                    float[] vols = {0.30f, 0.32f, 0.34f, 0.38f};
                    float[] pitches = {1.62f, 1.76f, 1.88f, 1.98f};
                    // Steps beyond 3 reuse the last entry; volume and pitch rise with each beat.
                    int s = Mth.m_14045_(cue.step(), 0, vols.length - 1);
                    play(altar, SoundEvents.f_144120_, pedPos,
                            vols[s], pitches[s], 0);
                    if (s == 0) {
                        play(altar, SoundEvents.f_144052_, pedPos, 0.18f, 1.72f, 0);
                    }
                }
                // Steps 3 and above share the default sound.
                case ROLL_DIE_BEAT -> {
                    switch (cue.step()) {
                        case 0 -> play(altar, SoundEvents.f_12446_, pedPos, 0.32f, 1.25f, 0);
                        case 1 -> play(altar, SoundEvents.f_11710_, pedPos, 0.28f, 1.38f, 0);
                        case 2 -> play(altar, ModSounds.TOCK.get(), pedPos, 0.34f, 1.48f, 0);
                        default -> play(altar, SoundEvents.f_11710_, pedPos, 0.36f, 1.62f, 0);
                    }
                }
                case OFFERING_CONSUME -> {
                    // A full offering (ratio 1) raises the pitch by 9%, and an empty one lowers it
                    // by 9%.
                    float mul = 1.0f + 0.18f * (cue.ratio() - 0.5f);
                    play(altar, SoundEvents.f_276532_, pedPos, 0.48f, 1.22f * mul, 0);
                    play(altar, com.renvivel.goeticlegacy.registries.ModSounds.GOLDEN_SCALE_SPARK_LAUNCH.get(),
                            pedPos, 0.28f, 1.38f * mul, 0);
                }
                case OFFERING_LAND_RIGHT -> {
                    // Landing pitch shifts by up to 6% either way, following the same ratio rule.
                    float mul = 1.0f + 0.12f * (cue.ratio() - 0.5f);
                    Vec3 right = session.rightPanPos;
                    play(altar, SoundEvents.f_12210_.get(), right, 0.50f, 1.32f * mul, 0);
                    play(altar, SoundEvents.f_144119_, right, 0.26f, 1.35f * mul, 0);
                    play(altar, SoundEvents.f_11745_, right, 0.28f, 0.92f, 2);
                }
                // Played at the right pan, where offerings land.
                case THRESHOLD_CROSSED -> {
                    Vec3 right = session.rightPanPos;
                    play(altar, ModSounds.CAULDRON_CHIMES.get(), right, 0.45f, 1.35f, 1);
                    play(altar, SoundEvents.f_144243_, right, 0.85f, 1.45f, 2);
                }
                // Step 4 falls to the default branch, and step values above 4 would play the same
                // sound.
                case MAIN_ROLL_BEAT -> {
                    switch (cue.step()) {
                        case 0 -> {
                            play(altar, ModSounds.TOCK.get(), altarCenter, 0.34f, 0.82f, 0);
                            play(altar, SoundEvents.f_11746_, altarCenter, 0.26f, 0.88f, 0);
                        }
                        case 1 -> play(altar, ModSounds.PREPARE_SPELL.get(), altarCenter, 0.32f, 0.95f, 0);
                        case 2 -> play(altar, ModSounds.TOCK.get(), altarCenter, 0.38f, 0.92f, 0);
                        case 3 -> play(altar, SoundEvents.f_144110_, altarCenter, 0.34f, 0.98f, 0);
                        default -> play(altar, ModSounds.TOCK.get(), altarCenter, 0.42f, 1.06f, 0);
                    }
                }
                case MAIN_LAUNCH -> {
                    play(altar, ModSounds.CAST_SPELL.get(), altarCenter, 0.44f, 0.86f, 0);
                    play(altar, SoundEvents.f_12376_, altarCenter, 0.32f, 1.28f, 0);
                }
                case MAIN_LAND_LEFT -> {
                    Vec3 left = session.leftPanPos;
                    play(altar, SoundEvents.f_11699_, left, 0.52f, 0.78f, 0);
                    play(altar, ModSounds.PLATE_DROP.get(), left, 0.42f, 0.88f, 0);
                    play(altar, SoundEvents.f_11745_, left, 0.48f, 0.65f, 2);
                }
                // Settle cues fade the loop at once instead of waiting for syncAmbient; delayed
                // tails of up to 4 ticks (5 for failure) follow.
                case SETTLE_SUCCESS -> {
                    if (session.loop != null) {
                        session.loop.fadeOutNow();
                    }
                    play(altar, SoundEvents.f_11739_, altarCenter, 0.62f, 1.15f, 0);
                    play(altar, ModSounds.RADIANCE_WAVE.get(), altarCenter, 0.50f, 1.08f, 0);
                    play(altar, SoundEvents.f_11700_, altarCenter, 0.55f, 1.24f, 1);
                    play(altar, SoundEvents.f_276532_, altarCenter, 0.48f, 1.48f, 4);
                }
                case SETTLE_FAILURE -> {
                    if (session.loop != null) {
                        session.loop.fadeOutNow();
                    }
                    play(altar, SoundEvents.f_11738_, altarCenter, 0.62f, 0.85f, 0);
                    play(altar, ModSounds.SPELL_FAIL.get(), altarCenter, 0.55f, 0.76f, 0);
                    play(altar, SoundEvents.f_11745_, altarCenter, 0.55f, 0.70f, 2);
                    play(altar, ModSounds.URN_BREAK.get(), altarCenter, 0.30f, 0.78f, 5);
                }
                // Cancels this altar's pending delayed sounds before playing the interrupt sound.
                case INTERRUPTED -> {
                    if (session.loop != null) {
                        session.loop.fadeOutNow();
                    }
                    // Ownerless ritual-result sounds are kept.
                    SCHEDULED.removeIf(item -> item.owner == altar);
                    play(altar, SoundEvents.f_11738_, altarCenter, 0.36f, 1.15f, 0);
                }
            }
        }
    }

    /**
     * Applies a small random pitch jitter to every cue sound. Sounds with no delay play at once;
     * the rest join the delay queue under the altar's ownership.
     */
    private static void play(BlockEntity owner, SoundEvent sound, Vec3 pos,
                             float volume, float pitch, int delayTicks) {
        // The offset is at most 0.025 either way, so a base pitch of 1.0 lands between 0.975 and
        // 1.025.
        float jitter = 1.0f + (RANDOM.m_188501_() * 2.0f - 1.0f) * 0.025f;
        float finalPitch = Mth.m_14036_(pitch * jitter, 0.35f, 2.5f);
        if (delayTicks <= 0) {
            playNow(Minecraft.m_91087_(), sound, pos, volume, finalPitch);
        } else {
            schedule(owner, sound, pos, volume, finalPitch, delayTicks);
        }
    }

    /**
     * Appends a delayed sound, first evicting the oldest entry when 64 are pending; the evicted
     * sound never plays.
     */
    private static void schedule(BlockEntity owner, SoundEvent sound, Vec3 pos,
                                 float volume, float pitch, int delayTicks) {
        if (SCHEDULED.size() >= MAX_SCHEDULED) {
            SCHEDULED.remove(0);
        }
        SCHEDULED.add(new ScheduledSound(owner, sound, pos, volume, pitch, delayTicks));
    }

    /**
     * Builds and plays a one-shot sound at a fixed position in the block category. Nothing plays
     * without a level or outside the 32-block range.
     */
    private static void playNow(Minecraft mc, SoundEvent sound, Vec3 pos,
                                float volume, float pitch) {
        if (mc.f_91073_ == null || !audible(mc, pos)) {
            return;
        }
        mc.m_91106_().m_120367_(new SimpleSoundInstance(
                sound,
                SoundSource.BLOCKS,
                volume,
                pitch,
                RANDOM,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_
        ));
    }

    /**
     * Audibility test shared by every play path; it returns false when the player field is empty.
     */
    private static boolean audible(Minecraft mc, Vec3 pos) {
        if (mc.f_91074_ == null) {
            return false;
        }
        var camera = mc.f_91063_.m_109153_();
        // Uses the camera position when the camera passes its check, and the player's position
        // otherwise.
        Vec3 eye = camera != null && camera.m_90593_()
                ? camera.m_90583_()
                : mc.f_91074_.m_20182_();
        // A point 20 blocks away gives 400, within 1024, and is audible; one at 33 gives 1089 and
        // is not.
        return pos.m_82557_(eye) <= AUDIBLE_RANGE_SQR;
    }
}
