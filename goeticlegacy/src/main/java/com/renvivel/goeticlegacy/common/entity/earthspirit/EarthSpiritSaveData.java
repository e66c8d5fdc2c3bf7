package com.renvivel.goeticlegacy.common.entity.earthspirit;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;

/**
 * Versioned save envelope for an Earth Spirit: its optional lease, lifecycle state and expiry deadline.
 */
public record EarthSpiritSaveData(
        @Nullable EarthSpiritLease lease,
        EarthSpiritLifecycle.State state,
        long expiresAt) {
    /** Lifetime of a spirit without a lease, measured in game ticks. */
    public static final long UNBOUND_LIFETIME_TICKS = 20L * 60L * 10L;
    private static final String SAVE_KEY = "EarthSpirit";

    /**
     * Returns the expiry deadline for a spirit without a lease at {@code gameTime}, clamped so it stays
     * below {@link Long#MAX_VALUE}.
     */
    public static long unboundDeadline(long gameTime) {
        // Clamping before adding keeps the sum from overflowing, so the result is at most
        // Long.MAX_VALUE - 1, which load accepts. At tick 1000 the deadline is 13000.
        return Math.min(gameTime, Long.MAX_VALUE - UNBOUND_LIFETIME_TICKS - 1L) + UNBOUND_LIFETIME_TICKS;
    }

    public void save(CompoundTag root) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", 1);
        tag.m_128356_("ExpiresAt", expiresAt);
        tag.m_128405_("Lifecycle", state.id());
        if (lease != null) lease.save(tag);
        root.m_128365_(SAVE_KEY, tag);
    }

    public static EarthSpiritSaveData load(CompoundTag root, long gameTime) {
        if (!root.m_128441_(SAVE_KEY)) {
            return new EarthSpiritSaveData(null, EarthSpiritLifecycle.State.LIVE, unboundDeadline(gameTime));
        }

        CompoundTag tag = root.m_128469_(SAVE_KEY);
        // These are read before validation. Absent keys read as zero, and the checks below mark
        // the state INVALID instead of dropping the data.
        EarthSpiritLifecycle.State state = EarthSpiritLifecycle.State.fromId(tag.m_128451_("Lifecycle"));
        long expiresAt = tag.m_128454_("ExpiresAt");
        // NBT type ids: 10 = compound, 3 = int, 4 = long
        if (!root.m_128425_(SAVE_KEY, 10) || !tag.m_128425_("Version", 3)
                || tag.m_128451_("Version") != 1 || !tag.m_128425_("ExpiresAt", 4)
                || !tag.m_128425_("Lifecycle", 3) || expiresAt <= 0L || expiresAt == Long.MAX_VALUE) {
            state = EarthSpiritLifecycle.State.INVALID;
        }

        EarthSpiritLease lease = null;
        // Any one of these keys means a lease was saved. The lease is loaded once, and a failed
        // load marks the spirit INVALID.
        for (String identity : new String[] {"Owner", "Encounter", "Phase", "Dimension", "CapacityToken"}) {
            if (!tag.m_128441_(identity)) continue;
            lease = EarthSpiritLease.load(tag);
            if (lease == null) state = EarthSpiritLifecycle.State.INVALID;
            break;
        }
        // Without a lease, a stored deadline never exceeds the unbound lifetime counted from load
        // time.
        if (lease == null) expiresAt = Math.min(expiresAt, unboundDeadline(gameTime));
        return new EarthSpiritSaveData(lease, state, expiresAt);
    }
}
