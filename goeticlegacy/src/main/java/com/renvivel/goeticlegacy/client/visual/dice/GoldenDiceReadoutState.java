/*
 * Holds client readout state in two insertion-ordered maps: every roll keyed by event id, and the
 * latest player result keyed by source id. receive deduplicates by event id and gives each new
 * roll the lowest lane not held by a live roll of the same lane group, while receivePlayerResult
 * layers a per-source latest result over the same Roll objects. Each Roll measures age against the
 * caller's tick counter and records the first host that draws it, which gates every later
 * eligibility check.
 */
package com.renvivel.goeticlegacy.client.visual.dice;

import com.renvivel.goeticlegacy.network.item.PacketGoldenDiceResult;

import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * Host ownership and lane stacking for labelled die outcomes. Rolls sharing a
 * lane group stack in free lanes, and the first host to draw a roll claims it.
 */
final class GoldenDiceReadoutState {
    /**
     * A roll is live until reveal + 30 ticks after arrival, e.g. ages 0 to 45 when reveal is 16.
     */
    static final int DISPLAY_TICKS = 30;
    private static final int MAX_ROLLS = 512;
    /**
     * Rolls stay in the map for 120 ticks, well past their live window, so a late repeat of the
     * same event id is still recognised and rejected instead of being added as a fresh roll.
     */
    private static final int SEEN_TICKS = 120;

    private final Map<UUID, Roll> rolls = new LinkedHashMap<>();
    private final Map<UUID, Roll> playerResults = new LinkedHashMap<>();

    /** Keeps the latest result per source, evicting the oldest source once the cap is reached. */
    void receivePlayerResult(PacketGoldenDiceResult packet, long now, int reveal) {
        Roll previous = playerResults.get(packet.sourceId());
        // A repeat of the result already held for this source is ignored.
        if (previous != null && previous.world.eventId().equals(packet.eventId())) return;
        // The source id is used as the lane group, so results from one source stack in separate
        // lanes.
        Roll roll = receive(packet.eventId(), packet.thrower(), packet.sourceId(), packet.started(),
            now, reveal, packet.kindId(), packet.face());
        // Null means receive rejected the event; a roll that already carries a result packet is
        // not re-registered.
        if (roll == null || roll.world() != null) return;
        roll.attachWorld(packet);
        // Removing first puts the source at the end of the order and keeps a replaced entry from
        // triggering eviction: at 512 entries including this source, the size drops to 511 and
        // nothing is evicted.
        playerResults.remove(packet.sourceId());
        if (playerResults.size() >= MAX_ROLLS) playerResults.remove(playerResults.keySet().iterator().next());
        playerResults.put(packet.sourceId(), roll);
    }

    Collection<Roll> playerResults() { return playerResults.values(); }

    void prunePlayers(long now, Predicate<UUID> tracked) {
        // Results are dropped only once revealed and only when the owner no longer passes the
        // tracked test.
        playerResults.values().removeIf(roll -> roll.age(now) >= roll.reveal && !tracked.test(roll.owner));
    }

    Roll receive(UUID id, UUID owner, UUID laneGroup, long issued, long now, int reveal, int kindId, int face) {
        Roll existing = rolls.get(id);
        if (existing != null) {
            // An existing id is returned only while live and only if every field matches; any
            // mismatch or expiry yields null rather than overwriting the roll.
            return existing.live(now) && existing.issued == issued && existing.laneGroup.equals(laneGroup)
                && Objects.equals(existing.owner, owner) && existing.reveal == reveal
                && existing.kindId == kindId && existing.face == face ? existing : null;
        }
        // Unlike player results, a full map refuses new rolls instead of evicting, until prune
        // frees space.
        if (rolls.size() >= MAX_ROLLS) return null;
        BitSet occupied = new BitSet();
        for (Roll item : rolls.values())
            if (item.live(now) && item.laneGroup.equals(laneGroup)) occupied.set(item.lane);
        // The lane is the first index not set by live rolls in the group; with lanes 0 and 2
        // taken, the new roll gets lane 1.
        Roll roll = new Roll(owner, laneGroup, issued, now, reveal, kindId, face, occupied.nextClearBit(0));
        rolls.put(id, roll);
        return roll;
    }

    Collection<Roll> rolls() {
        return rolls.values();
    }

    void prune(long now) {
        rolls.values().removeIf(roll -> roll.age(now) >= SEEN_TICKS);
    }

    void clear() {
        rolls.clear();
        playerResults.clear();
    }

    enum Host { HAND, WORLD, HUD }

    static final class Roll {
        final UUID owner;
        private final UUID laneGroup;
        private final long issued;
        private final long start;
        final int reveal;
        final int kindId;
        final int face;
        final int lane;
        /**
         * Null until the first submitted call; from then on only that host passes the eligibility
         * checks.
         */
        private Host host;
        private PacketGoldenDiceResult world;
        private boolean ownerReceived;

        private Roll(UUID owner, UUID laneGroup, long issued, long start, int reveal, int kindId,
                     int face, int lane) {
            this.owner = owner;
            this.laneGroup = laneGroup;
            this.issued = issued;
            this.start = start;
            this.reveal = reveal;
            this.kindId = kindId;
            this.face = face;
            this.lane = lane;
        }

        long age(long now) {
            return now - start;
        }

        boolean live(long now) {
            return age(now) < reveal + DISPLAY_TICKS;
        }

        boolean eligible(Host candidate, long now) {
            // With reveal 16 this is true for ages 16 to 45, and only for the claiming host or
            // while unclaimed.
            return (host == null || host == candidate)
                && age(now) >= reveal && live(now);
        }

        /** World text shows once revealed; timed readouts expire after 200 ticks. */
        boolean worldEligible(long now, boolean timed) {
            long delay = age(now) - reveal;
            // Unlike eligible, this does not require the roll to be live, so untimed world text
            // has no upper bound.
            return (host == null || host == Host.WORLD)
                && delay >= 0L && (!timed || delay < 200L);
        }

        boolean unclaimed() {
            return host == null;
        }

        void submitted(Host candidate) {
            // The first claim wins; later hosts are ignored.
            if (host == null) host = candidate;
        }

        PacketGoldenDiceResult world() { return world; }

        void attachWorld(PacketGoldenDiceResult packet) {
            if (world == null) world = packet;
        }

        /**
         * Returns true exactly once per roll, so a repeated packet for the same event is handed
         * out only the first time.
         */
        boolean takeOwnerReceipt() {
            if (ownerReceived) return false;
            ownerReceived = true;
            return true;
        }
    }
}
