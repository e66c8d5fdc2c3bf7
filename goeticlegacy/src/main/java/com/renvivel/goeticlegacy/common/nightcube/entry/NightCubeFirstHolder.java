/*
 * Reads and writes a versioned marker in an item's tag naming the first player to hold it. inspect
 * only reads, sorting the marker into absent, this player's, another player's or malformed.
 * observe writes a marker only when none exists, and reports through the same Observation with
 * newlyMarked set.
 */
package com.renvivel.goeticlegacy.common.nightcube.entry;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Item metadata recording the first player who held a NightCube item. */
public final class NightCubeFirstHolder {
    public static final String TAG_KEY = "goeticlegacy:nightcube_first_holder";
    private static final int VERSION = 1;
    private static final String VERSION_KEY = "Version";
    private static final String HOLDER_KEY = "Holder";

    private NightCubeFirstHolder() {}

    /**
     * INVALID covers a wrong tag type, a wrong version or a missing holder. observe leaves such
     * markers as they are.
     */
    public enum Status { UNMARKED, OWNED_BY_PLAYER, OWNED_BY_OTHER_PLAYER, INVALID }

    public record Observation(Status status, UUID firstHolder, boolean newlyMarked) {
        /**
         * True only for OWNED_BY_PLAYER, so invalid markers and markers naming other players both
         * fail.
         */
        public boolean satisfiesFirstHolder() { return this.status == Status.OWNED_BY_PLAYER; }
    }

    /**
     * firstHolder is null unless a valid marker was read.
     */
    public static Observation inspect(CompoundTag itemTag, UUID playerId) {
        Objects.requireNonNull(itemTag, "itemTag");
        Objects.requireNonNull(playerId, "playerId");
        if (!itemTag.m_128441_(TAG_KEY)) return new Observation(Status.UNMARKED, null, false);
        // 10 is the compound tag type, 3 the int tag type
        if (!itemTag.m_128425_(TAG_KEY, 10)) return new Observation(Status.INVALID, null, false);
        CompoundTag marker = itemTag.m_128469_(TAG_KEY);
        // The version must equal 1 exactly. A marker with any other version counts as INVALID
        // rather than being read.
        if (!marker.m_128425_(VERSION_KEY, 3) || marker.m_128451_(VERSION_KEY) != VERSION
                || !marker.m_128403_(HOLDER_KEY)) return new Observation(Status.INVALID, null, false);
        UUID holder = marker.m_128342_(HOLDER_KEY);
        Status status = holder.equals(playerId) ? Status.OWNED_BY_PLAYER : Status.OWNED_BY_OTHER_PLAYER;
        return new Observation(status, holder, false);
    }

    /** Marks an unmarked copy exactly once and never overwrites an existing marker. */
    public static Observation observe(CompoundTag itemTag, UUID playerId) {
        Observation current = inspect(itemTag, playerId);
        // Invalid markers are returned unchanged as well, so such an item never satisfies a
        // first-holder requirement.
        if (current.status() != Status.UNMARKED) return current;
        CompoundTag marker = new CompoundTag();
        marker.m_128405_(VERSION_KEY, VERSION);
        marker.m_128362_(HOLDER_KEY, playerId);
        itemTag.m_128365_(TAG_KEY, marker);
        return new Observation(Status.OWNED_BY_PLAYER, playerId, true);
    }
}
