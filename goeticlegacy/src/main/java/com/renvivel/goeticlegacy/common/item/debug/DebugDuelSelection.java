/*
 * Stores one pending duel selection in an item tag as a compound under KEY, recording the chosen
 * entity, the selecting player, the dimension string and the time it was made. read hands back the
 * entity only while all of these still match and no more than LIFETIME_TICKS have passed, and it
 * clears the entry otherwise.
 */
package com.renvivel.goeticlegacy.common.item.debug;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

final class DebugDuelSelection {
    static final String KEY = "EveDebugSelection";
    private static final long LIFETIME_TICKS = 1_200L;

    private DebugDuelSelection() {
    }

    static void write(
            final CompoundTag itemTag,
            final UUID entity,
            final UUID player,
            final String dimension,
            final long now) {
        CompoundTag selection = new CompoundTag();
        selection.m_128362_("Entity", entity);
        selection.m_128362_("Player", player);
        selection.m_128359_("Dimension", dimension);
        selection.m_128356_("SelectedAt", now);
        // This overwrites any earlier selection.
        itemTag.m_128365_(KEY, selection);
    }

    static Optional<UUID> read(
            final CompoundTag itemTag,
            final UUID player,
            final String dimension,
            final long now) {
        // 10 is the compound tag type, 4 the long tag type
        if (itemTag == null || !itemTag.m_128425_(KEY, 10)) {
            return Optional.empty();
        }
        CompoundTag selection = itemTag.m_128469_(KEY);
        if (!selection.m_128403_("Entity")
                || !selection.m_128403_("Player")
                || !selection.m_128425_("SelectedAt", 4)
                || !selection.m_128342_("Player").equals(player)
                || !selection.m_128461_("Dimension").equals(dimension)) {
            clear(itemTag);
            return Optional.empty();
        }
        long elapsed = now - selection.m_128454_("SelectedAt");
        // A selection made at tick 5000 is still valid at 6200 (elapsed 1200) and is cleared at
        // 6201. A negative elapsed, from a clock now behind SelectedAt, is also cleared.
        if (elapsed < 0L || elapsed > LIFETIME_TICKS) {
            clear(itemTag);
            return Optional.empty();
        }
        return Optional.of(selection.m_128342_("Entity"));
    }

    static void clear(final CompoundTag itemTag) {
        if (itemTag != null) {
            itemTag.m_128473_(KEY);
        }
    }
}
