/*
 * Times one profile from a fixed start tick. `progress` is elapsed ticks over `playTicks`, clamped
 * to `[0, 1]`, and both `angle` and `slashActive` read it.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

public final class SwingTimeline {
    private final SwingProfile profile;
    private final long startTick;
    public SwingTimeline(SwingProfile profile, long startTick) { this.profile = profile; this.startTick = startTick; }
    public SwingProfile profile() { return profile; }
    /**
     * For `playTicks` 20, start 100, tick 105 and partial 0.5, progress is 5.5 / 20 = 0.275.
     */
    public float progress(long tick, float partialTicks) { return Math.max(0f, Math.min(1f, (tick - startTick + partialTicks) / profile.playTicks())); }
    public float angle(long tick, float partialTicks) { return profile.fromDegrees() + (profile.toDegrees() - profile.fromDegrees()) * progress(tick, partialTicks); }
    /**
     * This and `finished` compare raw elapsed ticks, not clamped progress, so they stay true after
     * the swing ends.
     */
    public boolean impactReached(long tick, float partialTicks) { return tick - startTick + partialTicks >= profile.impactTicks(); }
    public boolean slashActive(long tick, float partialTicks) { float p = progress(tick, partialTicks); return p >= profile.slashFrom() && p <= profile.slashTo(); }
    public boolean finished(long tick, float partialTicks) { return tick - startTick + partialTicks >= profile.playTicks(); }
}
