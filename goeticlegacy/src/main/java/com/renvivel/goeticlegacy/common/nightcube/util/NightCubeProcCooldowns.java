package com.renvivel.goeticlegacy.common.nightcube.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class NightCubeProcCooldowns {
    /**
     * Marks a slot whose cooldown has never been started for this owner.
     */
    private static final long UNSET = Long.MIN_VALUE;

    /**
     * Each channel carries its default cooldown length in ticks, used by start(owner, now,
     * channel) and by a committed finish.
     */
    public enum Channel {
        PEEPING_VOID_SHOCK(6),
        PEEPING_VOID_BOMB(20),
        WIND_RAZOR(6),
        WIND_CYCLONE(25),
        WIND_BLAST(12),
        WIND_HORN(6),
        NETHER_ATTACK(8),
        NETHER_HURT(20);

        private final int defaultCooldownTicks;

        Channel(int defaultCooldownTicks) {
            this.defaultCooldownTicks = defaultCooldownTicks;
        }

        public int defaultCooldownTicks() {
            return defaultCooldownTicks;
        }

        /** Channels that share in-flight state and cooldown start with this one. */
        Channel[] coupled() {
            // NETHER_ATTACK and NETHER_HURT block and cool down together. Every other channel
            // returns a cached one-element array, so no array is allocated per call.
            return switch (this) {
                case NETHER_ATTACK, NETHER_HURT -> NETHER_SHARED;
                default -> SINGLETONS[ordinal()];
            };
        }

        private static final Channel[] NETHER_SHARED = {NETHER_ATTACK, NETHER_HURT};

        /**
         * Indexed by ordinal and built once, after the constants exist.
         */
        private static final Channel[][] SINGLETONS = buildSingletons();

        private static Channel[][] buildSingletons() {
            Channel[] all = values();
            Channel[][] table = new Channel[all.length][];
            for (Channel c : all) {
                table[c.ordinal()] = new Channel[]{c};
            }
            return table;
        }

    }

    /**
     * Per owner: one absolute ready tick per channel ordinal, and one nesting counter per channel
     * ordinal.
     */
    private final Map<UUID, long[]> nextReady = new HashMap<>();
    private final Map<UUID, int[]> inFlight = new HashMap<>();

    /** Ready = no coupled component mid-fire, and either never fired or the
     * cooldown has elapsed. Safe to call repeatedly - has no side effects. */
    public boolean isReady(UUID owner, long now, Channel channel) {
        if (owner == null || channel == null) {
            return false;
        }
        int[] active = inFlight.get(owner);
        if (active != null) {
            // In-flight state blocks every coupled channel, but only this channel's own cooldown
            // slot is read. Coupled cooldowns come from start() writing every coupled slot.
            for (Channel coupled : channel.coupled()) {
                if (active[coupled.ordinal()] > 0) {
                    return false;
                }
            }
        }
        long[] slots = nextReady.get(owner);
        // No slots means no cooldown was ever started for this owner.
        if (slots == null) {
            return true;
        }
        long readyAt = slots[channel.ordinal()];
        return readyAt == UNSET || now >= readyAt;
    }

    /** Checks readiness and, when ready, marks the channel's component in
     * flight. Pair with {@link #finish} so coupled channels stay blocked
     * while the procedure runs. Never starts a cooldown. */
    public boolean tryEnter(UUID owner, long now, Channel channel) {
        if (!isReady(owner, now, channel)) {
            return false;
        }
        // This is a counter rather than a flag, so nested enters of one channel need the same
        // number of finishes.
        inFlight.computeIfAbsent(owner, ignored -> new int[Channel.values().length])
            [channel.ordinal()]++;
        return true;
    }

    /** Ends an in-flight run, then starts the cooldown on commit.
     * Safe to call without a prior enter. */
    public void finish(UUID owner, long now, Channel channel, boolean commitCooldown) {
        if (owner == null || channel == null) {
            return;
        }
        int[] active = inFlight.get(owner);
        if (active != null) {
            int index = channel.ordinal();
            // Unmatched finishes stop at zero instead of going negative.
            if (active[index] > 0) {
                active[index]--;
            }
            boolean any = false;
            for (int count : active) {
                if (count > 0) {
                    any = true;
                    break;
                }
            }
            // The owner's array is dropped once every counter is zero, so idle owners hold no
            // entry.
            if (!any) {
                inFlight.remove(owner);
            }
        }
        // The cooldown starts only after the counter is released, and uses default lengths across
        // coupled channels.
        if (commitCooldown) {
            start(owner, now, channel);
        }
    }

    /** Starts the cooldown using the channel's default length, for every
     * component it shares. */
    public void start(UUID owner, long now, Channel channel) {
        if (owner == null || channel == null) {
            return;
        }
        for (Channel coupled : channel.coupled()) {
            startSingle(owner, now, coupled, coupled.defaultCooldownTicks());
        }
    }

    /** Starts a cooldown with an explicit length on this channel only;
     * coupled channels are left untouched. */
    public void start(UUID owner, long now, Channel channel, int cooldownTicks) {
        if (owner == null || channel == null || cooldownTicks <= 0) {
            return;
        }
        startSingle(owner, now, channel, cooldownTicks);
    }

    private void startSingle(UUID owner, long now, Channel channel, int cooldownTicks) {
        if (cooldownTicks <= 0) {
            return;
        }
        long[] slots = nextReady.computeIfAbsent(owner, ignored -> {
            long[] created = new long[Channel.values().length];
            Arrays.fill(created, UNSET);
            return created;
        });
        long target = now + cooldownTicks;
        int index = channel.ordinal();
        // A cooldown only ever extends. A slot at 120 stays 120 when now=100 and the length is 6,
        // since the target is only 106.
        if (slots[index] == UNSET || target > slots[index]) {
            slots[index] = target;
        }
    }

    /**
     * Checks readiness and starts the default cooldown in one step, without marking anything in
     * flight.
     */
    public boolean tryConsume(UUID owner, long now, Channel channel) {
        if (!isReady(owner, now, channel)) {
            return false;
        }
        start(owner, now, channel);
        return true;
    }

    /**
     * Drops both cooldowns and in-flight counters. A later finish for this owner can still start a
     * cooldown.
     */
    public void clear(UUID owner) {
        if (owner != null) {
            nextReady.remove(owner);
            inFlight.remove(owner);
        }
    }

    public void clearAll() {
        nextReady.clear();
        inFlight.clear();
    }
}
