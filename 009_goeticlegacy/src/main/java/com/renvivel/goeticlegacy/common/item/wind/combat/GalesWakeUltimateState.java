/*
 * Steps one ultimate attack through tick-based phases: a charge kept alive by heartbeats, a draw
 * window with timed multi-strikes and one main strike, a rift presentation, or a short cancel
 * tail, all ending in END. Callers pass the current tick to every method and poll claimStrike and
 * claimMultiStrike, which hand out each hit once.
 */
package com.renvivel.goeticlegacy.common.item.wind.combat;

public final class GalesWakeUltimateState {
    public static final int CHARGE_TICKS = 60, DRAW_TICKS = 25, STRIKE_TICKS = 23;
    public static final int MULTI_START_TICKS = 2, MULTI_INTERVAL_TICKS = 4;
    public static final double MULTI_MULTIPLIER = .5;
    public static final int CUT_LEAD_TICKS = 5, WIND_FINISH_TICKS = 10;
    public static final int RIFT_OPEN_TICKS = 23;
    public static final int RIFT_APPEAR_TICKS = 7, RIFT_LIFETIME_TICKS = 200;
    public static final int PRESENTATION_END_TICKS = 223;
    public static final int COOLDOWN_TICKS = 300, CANCEL_TICKS = 13;
    public static final double STRIKE_MULTIPLIER = 4;

    public enum Phase { CHARGE, DRAW, RIFT, CANCEL, END }
    private Phase phase = Phase.CHARGE;
    private final long start; private long heartbeat, draw = -1, cancel = -1; private boolean struck;
    private long lastMultiCheck = -1;

    public GalesWakeUltimateState(long tick) { this.heartbeat = tick; this.start = tick; }
    public Phase phase() { return phase; } public long start() { return start; }
    public long draw() { return draw; } public long cancelAt() { return cancel; }
    /**
     * From start 0, draw is 60, the strike is claimable from 83 and attacks stay locked until 85.
     */
    public boolean locksAttacks(long now) { return phase == Phase.CHARGE || ((phase == Phase.DRAW || phase == Phase.RIFT) && now < draw + DRAW_TICKS); }
    public void heartbeat(long now) { if (phase == Phase.CHARGE) heartbeat = now; }
    /**
     * Releasing before the full 60 ticks aborts; a later release does nothing.
     */
    public void release(long now) { if (phase == Phase.CHARGE && now < start + CHARGE_TICKS) cancel(now); }
    public void cancel(long now) { if (phase != Phase.END && phase != Phase.CANCEL) { cancel = now; phase = Phase.CANCEL; } }
    public void tick(long now) {
        if (phase == Phase.CHARGE) {
            // More than 30 ticks without a heartbeat cancels the charge, and this is checked
            // before completion.
            if (now - heartbeat > 30) cancel(now);
            else if (now >= start + CHARGE_TICKS) { draw = start + CHARGE_TICKS; phase = Phase.DRAW; }
        }
        // These checks run in sequence, so one late call can cross several phases.
        if (phase == Phase.DRAW && now >= draw + STRIKE_TICKS) phase = Phase.RIFT;
        if (phase == Phase.RIFT && now >= draw + PRESENTATION_END_TICKS) phase = Phase.END;
        if (phase == Phase.CANCEL && now >= cancel + CANCEL_TICKS) phase = Phase.END;
    }
    public boolean claimStrike(long now) {
        if (!struck && draw >= 0 && (phase == Phase.DRAW || phase == Phase.RIFT) && now >= draw + STRIKE_TICKS) { struck = true; return true; }
        return false;
    }
    /** True on each multi-strike interval of the draw phase, checked at most once per tick. */
    public boolean claimMultiStrike(long now) {
        // The tick is recorded before testing, so repeat calls within the same tick return false.
        if (now <= lastMultiCheck) return false;
        lastMultiCheck = now;
        long age = now - draw;
        // Hits come at ages 2, 6, 10, 14, 18 and 22 after draw, all before the main strike at 23.
        return draw >= 0 && phase == Phase.DRAW && age >= MULTI_START_TICKS && age < STRIKE_TICKS
                && (age - MULTI_START_TICKS) % MULTI_INTERVAL_TICKS == 0;
    }
}
