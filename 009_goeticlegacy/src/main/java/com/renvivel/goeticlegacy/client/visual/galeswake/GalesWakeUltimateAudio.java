/*
 * Plays the client-side sound sequence for one ultimate cast: a looping charge sound while no draw
 * tick is known, then a fixed set of timed one-shot cues placed at the draw point. The outer
 * object owns the played voices and the loop, and passes each tick's state to Timeline, which
 * decides which cues are due; play then turns each cue into a positioned sound. After clear runs,
 * world is null and every later update returns at once, so an instance is single-use. cutAt and
 * echoAt only take effect if called before their cue has been claimed.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake;

import com.renvivel.goeticlegacy.registries.ModSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class GalesWakeUltimateAudio {
    /**
     * Ticks after the draw at which finished turns true and everything is cleared; a draw at tick
     * 100 ends at tick 180.
     */
    private static final int AUDIO_END_TICKS = 80;

    public final UUID owner;
    public final long serial;

    private ClientLevel world;
    private final Player actor;
    private final SoundSet sounds;
    private final SoundManager manager;
    private final Timeline timeline;
    private final List<SoundInstance> voices = new ArrayList<>();
    private ChargeLoop loop;
    private Vec3 anchor;
    /**
     * Draw tick once known, or -1 while charging; while it is negative, the anchor follows the
     * actor on every update.
     */
    private long draw = -1L;
    /**
     * A draw tick passed to the constructor sets draw but not this flag, so the first update that
     * carries a draw tick still re-anchors to its draw point.
     */
    private boolean anchored;

    public GalesWakeUltimateAudio(ClientLevel world, Player actor, long serial,
                                  long startTick, long drawTick, SoundSet sounds) {
        this.world = world;
        this.actor = actor;
        this.owner = actor.m_20148_();
        this.serial = serial;
        this.sounds = sounds;
        this.manager = Minecraft.m_91087_().m_91106_();
        this.timeline = new Timeline(startTick, drawTick, world.m_46467_());
        if (drawTick >= 0L) draw = drawTick;
        anchor = actor.m_20182_();
        // The charge loop exists only when the cast begins before its draw, and it starts at the
        // gain chargeGain computes for the current tick.
        if (drawTick < 0L) {
            loop = new ChargeLoop(actor, sounds.charge);
            loop.parameters(timeline.chargeGain(world.m_46467_()), timeline.chargePitch(world.m_46467_()));
            manager.m_120367_(loop);
        }
    }

    public void cutAt(int group, double age) {
        timeline.cutAt(group, age);
    }

    public void echoAt(double age) {
        timeline.echoAt(age);
    }

    public void update(ClientLevel world, long now, long drawTick, long recovery, Vec3 drawPoint) {
        if (this.world == null) return;
        // A level change, a failed actor check or any non-negative recovery tick ends the sequence
        // for good.
        if (this.world != world || actor.m_213877_() || !actor.m_6084_() || recovery >= 0L) {
            clear();
            return;
        }
        // Once the draw happens, sounds stay pinned to the frozen draw point.
        if (!anchored && drawTick >= 0L) {
            draw = drawTick;
            anchor = drawPoint;
            anchored = true;
            stopLoop();
        }
        if (draw < 0L) anchor = actor.m_20182_();
        // Drop voices that fail the manager check, so the six-voice cap in play counts only the
        // ones still held.
        voices.removeIf(v -> !manager.m_120403_(v));
        for (Cue cue : timeline.update(now, drawTick, recovery)) {
            play(cue);
        }
        if (loop != null) {
            loop.parameters(timeline.chargeGain(now), timeline.chargePitch(now));
        }
        if (timeline.finished(now)) clear();
    }

    private void play(Cue cue) {
        SoundEvent sound;
        float gain, pitch;
        switch (cue) {
            case PREPARE -> { sound = sounds.prepare; gain = .26f; pitch = 1f; }
            case RELEASE -> { sound = sounds.release; gain = 1f; pitch = 1f; }
            case CUT_ONE, CUT_TWO, CUT_THREE -> {
                sound = sounds.cut;
                gain = cue == Cue.CUT_ONE ? .18f : cue == Cue.CUT_TWO ? .15f : .13f;
                pitch = 1f;
            }
            case BREAK -> { sound = sounds.fracture; gain = 1f; pitch = 1f; }
            case ECHO -> { sound = sounds.echo; gain = .10f; pitch = 1f; }
            case TAIL -> { sound = sounds.tail; gain = .50f; pitch = 1f; }
            default -> throw new IllegalStateException("unknown cue");
        }
        // At most six voices; only release and break may evict the oldest one.
        if (voices.size() >= 6) {
            if (cue == Cue.RELEASE || cue == Cue.BREAK) manager.m_120399_(voices.remove(0));
            else return;
        }
        // Each one-shot sound is placed at the current anchor: the actor's position before the
        // draw, and the frozen draw point after it.
        SoundInstance voice = new SimpleSoundInstance(sound, SoundSource.PLAYERS, gain, pitch,
                SoundInstance.m_235150_(),
                anchor.f_82479_, anchor.f_82480_, anchor.f_82481_);
        voices.add(voice);
        manager.m_120367_(voice);
    }

    private void stopLoop() {
        if (loop != null) {
            loop.end();
            manager.m_120399_(loop);
            loop = null;
        }
    }

    public void cancel() {
        clear();
    }

    public void clear() {
        timeline.cancel();
        stopLoop();
        for (SoundInstance voice : voices) manager.m_120399_(voice);
        voices.clear();
        world = null;
    }

    public enum Cue { PREPARE, RELEASE, CUT_ONE, CUT_TWO, CUT_THREE, BREAK, ECHO, TAIL }

    /**
     * Tick bookkeeping with no sound access; cut ages lie in 0..1 and are scaled by 20 ticks, so
     * the default .25 lands at draw + 5.
     */
    public static final class Timeline {
        private final long start;
        private long previous;
        private long draw = -1L;
        private double echo = Double.NaN;
        /**
         * Defaults put the three cuts about 2, 5 and 8 ticks after the draw, between release at +2
         * and break at +23.
         */
        private final double[] cuts = {.10, .25, .40};
        private int claimed;
        private boolean cancelled;
        /**
         * True only for a timeline built within one tick of its start with no draw yet, so an
         * instance created later skips the prepare cue.
         */
        private boolean prepare;

        public Timeline(long start, long draw, long now) {
            this.start = start;
            this.previous = now;
            if (draw >= 0L) this.draw = draw;
            prepare = this.draw < 0L && now >= start && now - start <= 1L;
        }

        public void cutAt(int group, double age) {
            if (group < 0 || group >= cuts.length || !Double.isFinite(age)
                    || age < 0 || age > 1) {
                throw new IllegalArgumentException("cut group/time");
            }
            cuts[group] = age;
        }

        public void echoAt(double age) {
            // Only the first finite age is kept, and update uses echo as an absolute tick rather
            // than an offset from the draw.
            if (!Double.isFinite(echo) && Double.isFinite(age)) echo = age;
        }

        public List<Cue> update(long now, long draw, long recovery) {
            if (recovery >= 0L) cancel();
            // A tick earlier than the previous one yields nothing and leaves previous unchanged.
            if (cancelled || now < previous) return List.of();
            if (this.draw < 0L && draw >= 0L) this.draw = draw;

            List<Cue> due = new ArrayList<>(3);
            if (prepare) {
                // Prepare fires only if there is still no draw and the start was at most one tick
                // ago; the flag is cleared either way.
                if (this.draw < 0L && now - start <= 1L) due.add(Cue.PREPARE);
                prepare = false;
            }
            if (this.draw >= 0L) {
                claim(Cue.RELEASE, this.draw + 2L, now, due);
                claim(Cue.CUT_ONE, this.draw + cuts[0] * 20d, now, due);
                claim(Cue.CUT_TWO, this.draw + cuts[1] * 20d, now, due);
                claim(Cue.CUT_THREE, this.draw + cuts[2] * 20d, now, due);
                claim(Cue.BREAK, this.draw + 23L, now, due);
                claim(Cue.TAIL, this.draw + 27L, now, due);
                if (Double.isFinite(echo)) claim(Cue.ECHO, echo, now, due);
            }
            previous = now;
            // The sort is stable, so release comes first, then break, then the other cues in claim
            // order; when the voice cap is already full, this order matters.
            due.sort(Comparator.comparingInt(c -> c == Cue.RELEASE ? 0 : c == Cue.BREAK ? 1 : 2));
            return List.copyOf(due);
        }

        // Each cue is claimed once; it only plays if it became due in this step and is at most a tick late.
        private void claim(Cue cue, double at, long now, List<Cue> due) {
            // One bit per cue ordinal; the eight cues fit in an int.
            int bit = 1 << cue.ordinal();
            if ((claimed & bit) != 0 || now < at) return;
            claimed |= bit;
            // With a draw at 100, release is due at 102: a step from 101 to 102 plays it, while a
            // step from 101 to 104 claims it silently because it is two ticks late.
            if (previous < at && now - at <= 1d) {
                due.add(cue);
            }
        }

        public float chargeGain(double now) {
            if (cancelled || draw >= 0L || now < start) return 0f;
            // Age is in seconds; the first smoothstep fades in over 0.18 s, and the second raises
            // the level from .12 toward .28 by 3 s, so a charge held 3 s or more returns .28.
            double age = (now - start) / 20d;
            return (float) (smooth(0d, .18d, age)
                    * (.12d + .16d * smooth(.3d, 3d, age)));
        }

        public float chargePitch(double now) {
            return 1f;
        }

        public void cancel() {
            cancelled = true;
            prepare = false;
        }

        public boolean finished(double now) {
            // && binds tighter than ||, so an uncancelled timeline is finished only once a draw
            // exists and 80 ticks have passed since it.
            return cancelled || draw >= 0L && now >= draw + AUDIO_END_TICKS;
        }
    }

    // Smoothstep of value between from and to.
    private static double smooth(double from, double to, double value) {
        // Clamps the progress to 0..1, then t*t*(3-2t) eases it; for example, t = .5 gives .5 and
        // t = .25 gives about .156.
        double t = Math.max(0d, Math.min(1d, (value - from) / (to - from)));
        return t * t * (3d - 2d * t);
    }

    /**
     * Looping tickable sound whose gain and pitch are overwritten from the timeline on every
     * update; it starts at .01 until the first parameters call.
     */
    private static final class ChargeLoop extends AbstractTickableSoundInstance {
        private final Player player;

        ChargeLoop(Player player, SoundEvent event) {
            super(event, SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.player = player;
            f_119578_ = true;
            f_119579_ = 0;
            f_119573_ = .01f;
            f_119574_ = 1f;
            f_119580_ = SoundInstance.Attenuation.LINEAR;
            follow();
        }

        @Override
        public void m_7788_() {
            // Stops itself once any of the three checks fails; otherwise it copies the player's
            // coordinates again.
            if (player.m_213877_() || !player.m_6084_()
                    || Minecraft.m_91087_().f_91073_ != player.m_9236_()) {
                m_119609_();
                return;
            }
            follow();
        }

        void parameters(float gain, float pitch) {
            f_119573_ = gain;
            f_119574_ = pitch;
        }

        void end() {
            m_119609_();
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        private void follow() {
            f_119575_ = player.m_20185_();
            f_119576_ = player.m_20186_();
            f_119577_ = player.m_20189_();
        }
    }

    public record SoundSet(SoundEvent prepare, SoundEvent charge, SoundEvent release, SoundEvent cut,
                           SoundEvent fracture, SoundEvent echo, SoundEvent tail) {
        public static SoundSet registered() {
            return new SoundSet(ModSounds.GALESWAKE_ULTIMATE_PREPARE.get(),
                    ModSounds.GALESWAKE_ULTIMATE_CHARGE_LOOP.get(),
                    ModSounds.GALESWAKE_ULTIMATE_DRAW.get(),
                    ModSounds.GALESWAKE_ULTIMATE_CUT_GROUP.get(),
                    ModSounds.GALESWAKE_ULTIMATE_BREAK.get(),
                    ModSounds.GALESWAKE_ULTIMATE_ECHO.get(),
                    ModSounds.GALESWAKE_ULTIMATE_TAIL.get());
        }

        /**
         * Some events fill more than one role here, so release and cut share a sound, as do
         * prepare and echo.
         */
        public static SoundSet vanilla() {
            return new SoundSet(SoundEvents.f_12520_, SoundEvents.f_11886_,
                    SoundEvents.f_12317_, SoundEvents.f_12317_, SoundEvents.f_144242_,
                    SoundEvents.f_12520_, SoundEvents.f_144243_);
        }
    }
}
