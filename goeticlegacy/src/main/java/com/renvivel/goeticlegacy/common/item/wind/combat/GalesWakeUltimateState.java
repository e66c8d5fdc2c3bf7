/*
 * Tick-driven state machine for one use of the ultimate, with every time given as an absolute game
 * tick. It runs CHARGE → DRAW → RIFT → END, and CANCEL → END can be entered from any phase before
 * END. The claim methods report each strike event once, so the caller acts on it exactly once.
 * Example with start 1000: the draw is at 1060, multi-strikes at 1062, 1066 … 1082, the strike at
 * 1083, and the end at 1283.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

public final class GalesWakeUltimateState {
    public static final int CHARGE_TICKS = 60;
    public static final int DRAW_TICKS = 25;
    public static final int STRIKE_TICKS = 23;
    public static final int MULTI_START_TICKS = 2;
    public static final int MULTI_INTERVAL_TICKS = 4;
    public static final double MULTI_MULTIPLIER = 0.5;
    public static final int CUT_LEAD_TICKS = 5;
    public static final int WIND_FINISH_TICKS = 10;
    public static final int RIFT_OPEN_TICKS = STRIKE_TICKS;
    public static final int RIFT_APPEAR_TICKS = 7;
    public static final int RIFT_TICKS = 200;
    public static final int COOLDOWN_TICKS = 300;
    public static final int CANCEL_TICKS = 13;
    public static final double STRIKE_MULTIPLIER = 4.0;

    public enum Phase { CHARGE, DRAW, RIFT, CANCEL, END }

    private Phase phase = Phase.CHARGE;
    private final long start;
    private long heartbeat;
    private long draw = -1;
    private long cancel = -1;
    private boolean struck;
    private long lastMultiCheck = -1;

    public GalesWakeUltimateState(long now) {
        this.heartbeat = now;
        this.start = now;
    }

    public Phase phase() {
        return phase;
    }

    public long start() {
        return start;
    }

    public long draw() {
        return draw;
    }

    public long cancelAt() {
        return cancel;
    }

    /**
     * In DRAW and RIFT, attacks stay locked until draw + 25. RIFT begins at draw + 23, so the lock
     * outlasts the strike by two ticks.
     */
    public boolean locksAttacks(long now) {
        return phase == Phase.CHARGE
            || phase == Phase.DRAW && now < draw + DRAW_TICKS
            || phase == Phase.RIFT && now < draw + DRAW_TICKS;
    }

    public void heartbeat(long now) {
        if (phase == Phase.CHARGE) heartbeat = now;
    }

    /**
     * Releasing before the full charge cancels it. A release once the charge time is reached is
     * ignored, even while the phase still reads CHARGE.
     */
    public void release(long now) {
        if (phase == Phase.CHARGE && now < start + CHARGE_TICKS) cancel(now);
    }

    public void cancel(long now) {
        if (phase == Phase.END || phase == Phase.CANCEL) return;
        cancel = now;
        phase = Phase.CANCEL;
    }

    /**
     * The checks are chained rather than exclusive, so one late call can move through several
     * phases. draw is set to start + CHARGE_TICKS rather than now, so a late tick does not shift
     * the rest of the timeline.
     */
    public void tick(long now) {
        if (phase == Phase.CHARGE) {
            // Charge is dropped if the client stops sending heartbeats
            if (now - heartbeat > 30) {
                cancel(now);
            } else if (now >= start + CHARGE_TICKS) {
                draw = start + CHARGE_TICKS;
                phase = Phase.DRAW;
            }
        }
        if (phase == Phase.DRAW && now >= draw + STRIKE_TICKS) {
            phase = Phase.RIFT;
        }
        if (phase == Phase.RIFT && now >= draw + STRIKE_TICKS + RIFT_TICKS) {
            phase = Phase.END;
        }
        if (phase == Phase.CANCEL && now >= cancel + CANCEL_TICKS) {
            phase = Phase.END;
        }
    }

    public boolean claimStrike(long now) {
        if (struck || draw < 0 || (phase != Phase.DRAW && phase != Phase.RIFT)
            || now < draw + STRIKE_TICKS) return false;
        struck = true;
        return true;
    }

    /**
     * lastMultiCheck makes a second call in the same tick return false. Ages 2, 6, 10, 14, 18 and
     * 22 pass, which gives six multi-strikes before the strike at age 23.
     */
    public boolean claimMultiStrike(long now) {
        if (now <= lastMultiCheck) return false;
        lastMultiCheck = now;
        long age = now - draw;
        return draw >= 0 && phase == Phase.DRAW && age >= MULTI_START_TICKS
            && age < STRIKE_TICKS && (age - MULTI_START_TICKS) % MULTI_INTERVAL_TICKS == 0;
    }
}
