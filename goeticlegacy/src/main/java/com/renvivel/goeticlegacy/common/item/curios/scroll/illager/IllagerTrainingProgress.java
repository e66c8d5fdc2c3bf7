/*
 * Keeps a per-player ordered set of resource ids in the player's persistent data under KEY, as a
 * compound holding a Version int and a Types list of strings. history is the only reader: it caps,
 * filters and deduplicates the stored list, and record and count both build on it. copy moves the
 * whole compound from one player to another.
 */
package com.renvivel.goeticlegacy.common.item.curios.scroll.illager;

import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

public final class IllagerTrainingProgress {
    public static final String KEY = "goeticlegacy:illager_training";
    public static final int MAX_TYPES = 4096;

    private IllagerTrainingProgress() {
    }

    public static List<ResourceLocation> history(final Player player) {
        // 8 is the string tag type
        ListTag stored = player.getPersistentData().m_128469_(KEY).m_128437_("Types", 8);
        LinkedHashSet<ResourceLocation> unique = new LinkedHashSet<>();
        // At most MAX_TYPES entries are scanned, and any string longer than 256 characters, or any
        // for which m_135820_ returns null, is skipped.
        int scanLimit = Math.min(stored.size(), MAX_TYPES);
        for (int index = 0; index < scanLimit; index++) {
            String value = stored.m_128778_(index);
            if (value.length() > 256) {
                continue;
            }
            ResourceLocation id = ResourceLocation.m_135820_(value);
            if (id != null) {
                unique.add(id);
            }
        }
        return List.copyOf(unique);
    }

    public static boolean record(final Player player, final ResourceLocation type) {
        LinkedHashSet<ResourceLocation> history = new LinkedHashSet<>(history(player));
        // Returns false without writing when the set already holds MAX_TYPES ids or already
        // contains type.
        if (history.size() >= MAX_TYPES || !history.add(type)) {
            return false;
        }
        CompoundTag ledger = player.getPersistentData().m_128469_(KEY).m_6426_();
        ListTag stored = new ListTag();
        // Types is rebuilt from the cleaned history, so skipped or duplicate entries are not
        // written back.
        for (ResourceLocation id : history) {
            stored.add(StringTag.m_129297_(id.toString()));
        }
        ledger.m_128405_("Version", 1);
        ledger.m_128365_("Types", stored);
        player.getPersistentData().m_128365_(KEY, ledger);
        return true;
    }

    public static int count(final Player player) {
        return history(player).size();
    }

    public static void copy(final Player original, final Player replacement) {
        // 10 is the compound tag type
        if (!original.getPersistentData().m_128425_(KEY, 10)) {
            return;
        }

        replacement.getPersistentData().m_128365_(
                KEY,
                original.getPersistentData().m_128469_(KEY).m_6426_());
    }
}
