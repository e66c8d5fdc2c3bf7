package com.renvivel.goeticlegacy.client.personalcourt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-side one-shot sky events of the Personal Court, started when a level is completed.
 */
@OnlyIn(Dist.CLIENT)
public final class PersonalCourtSkyEventDirector {

    /**
     * Level 1 maps to COLOR_REBIRTH and level 2 to TIME_IGNITION; any other level never starts an
     * event.
     */
    public enum Event { NONE, COLOR_REBIRTH, TIME_IGNITION }

    private static final ResourceLocation PERSONAL_COURT =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "personal_court");
    public static final float COLOR_DURATION = 52.0F;
    public static final float TIME_DURATION = 38.0F;

    private static Event active = Event.NONE;
    private static long startedNanos;
    private static float eventTimeOffset;
    private static float eventSpeed = 1.0F;
    private static boolean eventPaused;
    private static float pausedSeconds;
    private static Vec3 colorOrigin = Vec3.f_82478_;
    private static Integer previewLevel;
    // Game time at which the last ignition finished; NaN until one has finished.
    private static float normalTimeAnchor = Float.NaN;
    private static float timeMotionAnchor;
    private static float normalMotionOffset;
    private static int queuedEventLevel;

    private PersonalCourtSkyEventDirector() {}

    public static void trigger(int completedLevel) {
        if (completedLevel != 1 && completedLevel != 2) {
            return;
        }
        // Outside the Personal Court, queue the highest level and start it once the dimension is loaded.
        if (!isPersonalCourtRaw()) {
            // If more than one completion is queued, only the highest level plays, and only once,
            // when isPersonalCourt() first sees the dimension.
            queuedEventLevel = Math.max(queuedEventLevel, completedLevel);
            return;
        }
        begin(completedLevel);
    }

    private static void begin(int completedLevel) {
        active = completedLevel == 1 ? Event.COLOR_REBIRTH : Event.TIME_IGNITION;
        // Event time is measured with the wall clock, not ticks, so it keeps advancing while the
        // game is paused.
        startedNanos = System.nanoTime();
        eventTimeOffset = 0.0F;
        eventSpeed = 1.0F;
        eventPaused = false;
        pausedSeconds = 0.0F;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (completedLevel == 1 && player != null) {
            colorOrigin = player.m_20182_();
        }
        if (completedLevel == 2) {
            normalTimeAnchor = Float.NaN;
            // The motion anchor is the level-one rate, 0.025 per tick, taken at the start, so the
            // ignition continues smoothly from the slower sky motion.
            timeMotionAnchor = currentGameTime() * 0.025F;
            // NaN keeps internalMotionTime from using an offset left by an older ignition until
            // this one ends.
            normalMotionOffset = Float.NaN;
        }
    }

    public static void stop() {
        if (active == Event.TIME_IGNITION) {
            // Carry the accelerated motion state forward as a phase offset before returning to
            // the base level-two rate.
            normalMotionOffset = timeMotionPosition(eventSeconds()) - currentGameTime();
        }
        active = Event.NONE;
        // Stopping also drops any queued event.
        queuedEventLevel = 0;
        eventPaused = false;
        eventTimeOffset = 0.0F;
    }

    /**
     * Returns the running event, ending it first if its duration has passed.
     */
    public static Event activeEvent() {
        finishIfNeeded(currentGameTime());
        return active;
    }

    /**
     * Seconds since start = offset + elapsed wall time × speed. Every change of speed, seek or
     * resume moves the elapsed time into eventTimeOffset.
     */
    public static float eventSeconds() {
        if (active == Event.NONE) {
            return 0.0F;
        }
        if (eventPaused) {
            return pausedSeconds;
        }
        return eventTimeOffset + (float) ((System.nanoTime() - startedNanos) / 1_000_000_000D)
                * eventSpeed;
    }

    public static Vec3 colorOrigin() { return colorOrigin; }

    public static void seekEvent(float seconds) {
        if (active == Event.NONE) {
            return;
        }
        float duration = active == Event.COLOR_REBIRTH ? COLOR_DURATION : TIME_DURATION;
        // Clamp just below the duration so seeking to the end does not finish the event at once.
        float seconds01 = Mth.m_14036_(seconds, 0.0F, Math.max(0.0F, duration - 0.001F));
        eventTimeOffset = seconds01;
        startedNanos = System.nanoTime();
        if (eventPaused) pausedSeconds = seconds01;
    }

    public static void pauseEvent() {
        if (active == Event.NONE || eventPaused) {
            return;
        }
        pausedSeconds = eventSeconds();
        eventPaused = true;
    }

    public static void resumeEvent() {
        if (active == Event.NONE || !eventPaused) {
            return;
        }
        eventTimeOffset = pausedSeconds;
        startedNanos = System.nanoTime();
        eventPaused = false;
    }

    public static void setEventSpeed(float speed) {
        if (active == Event.NONE) {
            return;
        }
        float current = eventSeconds();
        // Speed is clamped to [0.05, 8]. The current time is moved into the offset first, so
        // changing the speed does not make the time jump.
        eventSpeed = Mth.m_14036_(speed, 0.05F, 8F);
        eventTimeOffset = current;
        startedNanos = System.nanoTime();
        if (eventPaused) pausedSeconds = current;
    }

    /**
     * Has a side effect: if a queued event is waiting and the player is now in the dimension, it
     * starts here.
     */
    public static boolean isPersonalCourt() {
        boolean personalCourt = isPersonalCourtRaw();
        if (personalCourt && queuedEventLevel != 0) {
            int next = queuedEventLevel;
            queuedEventLevel = 0;
            begin(next);
        }
        return personalCourt;
    }

    private static boolean isPersonalCourtRaw() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level != null && level.m_46472_().m_135782_().equals(PERSONAL_COURT);
    }

    public static int effectiveLevel() {
        // Outside the Personal Court, level 2 is reported, meaning full behaviour.
        if (!isPersonalCourt()) return 2;
        if (previewLevel != null) return previewLevel;
        return Mth.m_14045_(ClientPersonalCourtData.level(), 0, 2);
    }

    public static void setPreviewLevel(Integer level) {
        // null means the live level is used.
        previewLevel = level == null ? null : Mth.m_14045_(level, 0, 2);
    }
    public static Integer previewLevel() { return previewLevel; }

    /** Full colour during the colour rebirth and from level one on; none otherwise. */
    public static float skyColorAmount() {
        // Outside the Personal Court, colour is always full.
        if (!isPersonalCourt()) return 1.0F;
        return switch (activeEvent()) {
            case COLOR_REBIRTH -> 1.0F;
            case TIME_IGNITION -> effectiveLevel() >= 1 ? 1.0F : 0.0F;
            case NONE -> effectiveLevel() >= 1 ? 1.0F : 0.0F;
        };
    }

    public static float internalMotionTime(float gameTime) {
        if (!isPersonalCourt()) return gameTime;
        int level = effectiveLevel();
        Event event = activeEvent();
        if (event == Event.TIME_IGNITION) {
            return timeMotionPosition(eventSeconds());
        }
        if (level >= 2) {
            // Continue from the offset left by the last ignition, if any.
            return gameTime + (Float.isNaN(normalMotionOffset) ? 0.0F : normalMotionOffset);
        }
        return level == 0 ? gameTime * 0.008F : gameTime * 0.025F;
    }

    /**
     * The speed ramps from 0.5 to 20 units per second over the first 15 seconds. The integral at
     * t=15 is 0.5·15 + 292.5·0.5 = 153.75, which is where the linear part picks up. At 38 s the
     * result is anchor + 613.75.
     */
    private static float timeMotionPosition(float seconds) {
        float t = Mth.m_14036_(seconds, 0.0F, TIME_DURATION);
        if (t <= 15.0F) {
            // Speed eases smoothly from 0.5 to 20 units per second over the first 15 seconds;
            // this is its integral.
            float x = t / 15.0F;
            float smoothIntegral = x * x * x - 0.5F * x * x * x * x;
            return timeMotionAnchor + 0.5F * t + 292.5F * smoothIntegral;
        }
        // After 15 seconds the speed stays at 20 units per second.
        return timeMotionAnchor + 153.75F + 20.0F * (t - 15.0F);
    }

    /**
     * Returns the unwrapped sky cycle phase, or NaN outside the Personal Court.
     */
    public static double cyclePosition(float gameTime) {
        if (!isPersonalCourt()) return Double.NaN;
        finishIfNeeded(gameTime);
        if (active == Event.TIME_IGNITION) {
            return ignitionPosition(eventSeconds());
        }
        if (effectiveLevel() < 2) {
            // Below level two the sky holds a fixed phase.
            return 0.21;
        }
        if (!Float.isNaN(normalTimeAnchor)) {
            // Resume from the phase at which the ignition ended.
            return 0.42 + ((double) gameTime - normalTimeAnchor) / 12000.0;
        }
        return gameTime / 12000.0;
    }

    /**
     * Sky phase during the ignition: a hold, two eased accelerations, a constant run and an
     * eased stop, joined with matching velocities.
     */
    private static double ignitionPosition(float seconds) {
        if (seconds <= 5.0F) {
            return 0.42;
        }
        if (seconds <= 15.0F) {
            // Segment velocities are in cycles per second: 0 → 1/6 → 1/3, then constant, then back
            // to 0, so each joint is smooth. The constant run covers 6 s × 1/3 = 2 cycles, from
            // 3.42 to 5.42.
            return hermite(0.42, 1.42, 0.0, 1.0 / 6.0, seconds - 5.0F, 10.0);
        }
        if (seconds <= 23.0F) {
            return hermite(1.42, 3.42, 1.0 / 6.0, 1.0 / 3.0, seconds - 15.0F, 8.0);
        }
        if (seconds <= 29.0F) {
            return 3.42 + (seconds - 23.0F) / 3.0;
        }
        if (seconds <= 35.0F) {
            return hermite(5.42, 6.42, 1.0 / 3.0, 0.0, seconds - 29.0F, 6.0);
        }
        return 6.42;
    }

    public static float timeIgnitionVelocity() {
        if (activeEvent() != Event.TIME_IGNITION) return 0.0F;
        float seconds = eventSeconds();
        float epsilon = 0.01F;
        double before = ignitionPosition(Math.max(0.0F, seconds - epsilon));
        double after = ignitionPosition(Math.min(TIME_DURATION, seconds + epsilon));
        // Central difference of the ignition phase, in cycles per second.
        return (float) ((after - before) / (2.0F * epsilon));
    }

    /** Eases in from 12 to 23 seconds, holds until 29 and eases out by 35. */
    public static float timeIgnitionFlow() {
        if (activeEvent() != Event.TIME_IGNITION) return 0.0F;
        float s = eventSeconds();
        if (s <= 12.0F) return 0.0F;
        if (s < 23.0F) return smooth((s - 12.0F) / 11.0F);
        if (s <= 29.0F) return 1.0F;
        if (s < 35.0F) return 1.0F - smooth((s - 29.0F) / 6.0F);
        return 0.0F;
    }

    /**
     * Cubic Hermite curve from p0 to p1. The end slopes m0 and m1 are per second, so they are
     * scaled by duration to match the 0..1 parameter.
     */
    private static double hermite(double p0, double p1, double m0, double m1,
                                  double elapsed, double duration) {
        double t = Mth.m_14008_(elapsed / duration, 0.0, 1.0);
        double t2 = t * t;
        double t3 = t2 * t;
        double h00 = 2.0 * t3 - 3.0 * t2 + 1.0;
        double h10 = t3 - 2.0 * t2 + t;
        double h01 = -2.0 * t3 + 3.0 * t2;
        double h11 = t3 - t2;
        return h00 * p0 + h10 * m0 * duration + h01 * p1 + h11 * m1 * duration;
    }

    private static void finishIfNeeded(float gameTime) {
        double duration = active == Event.COLOR_REBIRTH ? COLOR_DURATION
                : active == Event.TIME_IGNITION ? TIME_DURATION : Double.POSITIVE_INFINITY;
        // With no active event the duration is infinite, so this returns and nothing changes.
        if (eventSeconds() < duration) return;
        if (active == Event.TIME_IGNITION) {
            // Records where the ignition ended so the sky phase and motion can continue from that
            // point without a jump.
            normalTimeAnchor = gameTime;
            normalMotionOffset = timeMotionPosition(TIME_DURATION) - gameTime;
        }
        active = Event.NONE;
    }

    private static float currentGameTime() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0.0F : level.m_46467_();
    }

    private static float smooth(float value) {
        float t = Mth.m_14036_(value, 0.0F, 1.0F);
        return t * t * (3.0F - 2.0F * t);
    }
}
