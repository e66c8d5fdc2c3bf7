package com.renvivel.goeticlegacy.common.prefab.archive;

import com.renvivel.goeticlegacy.common.prefab.blueprint.ConstructionDesignState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * The personal history of echoes a player captured, placed, retracted or built, which the archive
 * lists. It lives in the player's persisted data, so it survives death and stays with the player.
 * Each echo appears once, with its archive state; the most recently added comes first. PURGED
 * entries stay recorded, so a purge is not undone by the next action on the echo, but they are no
 * longer listed.
 */
public final class BlueprintHistory {
    private static final String PERSISTED = "PlayerPersisted";
    private static final String ROOT = "GoeticLegacyBlueprintHistory";
    private static final String IMPORTED = "Imported";
    private static final String ENTRIES = "Entries";

    private BlueprintHistory() {
    }

    public record Entry(UUID blueprintId, ConstructionDesignState state) {
    }

    /** Adds the echo as ACTIVE unless it is already recorded, whatever its state. */
    public static void remember(ServerPlayer player, UUID blueprintId) {
        if (player == null || blueprintId == null) return;
        List<Entry> all = read(player);
        if (find(all, blueprintId) >= 0) return;
        all.add(0, new Entry(blueprintId, ConstructionDesignState.ACTIVE));
        write(player, all, imported(player));
    }

    /** Whether the echo is listed in the player's history (recorded and not purged). */
    public static boolean contains(ServerPlayer player, UUID blueprintId) {
        List<Entry> all = read(player);
        int index = find(all, blueprintId);
        return index >= 0 && all.get(index).state() != ConstructionDesignState.PURGED;
    }

    /** The listed entries, most recent first; purged ones are left out. */
    public static List<Entry> entries(ServerPlayer player) {
        return read(player).stream().filter(entry -> entry.state() != ConstructionDesignState.PURGED).toList();
    }

    /** Whether the echoes the player owned or acted on before the history existed were imported. */
    public static boolean imported(ServerPlayer player) {
        return root(player).m_128471_(IMPORTED);
    }

    /**
     * Adds every echo of the older records that the history does not hold yet, with the given
     * state, after the existing entries, and marks the history imported.
     */
    public static void importLegacy(ServerPlayer player, Map<UUID, ConstructionDesignState> legacy) {
        List<Entry> all = read(player);
        for (Map.Entry<UUID, ConstructionDesignState> entry : legacy.entrySet()) {
            if (find(all, entry.getKey()) < 0) all.add(new Entry(entry.getKey(), entry.getValue()));
        }
        write(player, all, true);
    }

    /**
     * Moves an entry ACTIVE to TRASHED (TRASH), TRASHED to ACTIVE (RESTORE) or TRASHED to PURGED
     * (PURGE). Echo names are not kept here, so RENAME is refused.
     */
    public static void mutate(ServerPlayer player, UUID blueprintId, BlueprintArchiveAction action) throws IOException {
        List<Entry> all = read(player);
        int index = find(all, blueprintId);
        if (index < 0 || all.get(index).state() == ConstructionDesignState.PURGED) {
            throw new IOException("Unknown blueprint in personal history");
        }
        ConstructionDesignState state = all.get(index).state();
        ConstructionDesignState next = switch (action) {
            case TRASH -> {
                if (state != ConstructionDesignState.ACTIVE) throw new IOException("Blueprint is not active");
                yield ConstructionDesignState.TRASHED;
            }
            case RESTORE -> {
                if (state != ConstructionDesignState.TRASHED) throw new IOException("Blueprint is not in the recycle bin");
                yield ConstructionDesignState.ACTIVE;
            }
            case PURGE -> {
                if (state != ConstructionDesignState.TRASHED) throw new IOException("Restore or trash the blueprint first");
                yield ConstructionDesignState.PURGED;
            }
            case RENAME -> throw new IOException("Personal history does not rename blueprints");
        };
        all.set(index, new Entry(blueprintId, next));
        write(player, all, imported(player));
    }

    private static int find(List<Entry> entries, UUID blueprintId) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).blueprintId().equals(blueprintId)) return i;
        }
        return -1;
    }

    private static CompoundTag root(ServerPlayer player) {
        return player.getPersistentData().m_128469_(PERSISTED).m_128469_(ROOT);
    }

    private static List<Entry> read(ServerPlayer player) {
        List<Entry> result = new ArrayList<>();
        ListTag list = root(player).m_128437_(ENTRIES, 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            if (!tag.m_128403_("Id")) continue;
            ConstructionDesignState state;
            try {
                state = ConstructionDesignState.valueOf(tag.m_128461_("State"));
            } catch (IllegalArgumentException unknown) {
                state = ConstructionDesignState.ACTIVE;
            }
            UUID id = tag.m_128342_("Id");
            if (find(result, id) < 0) result.add(new Entry(id, state));
        }
        return result;
    }

    private static void write(ServerPlayer player, List<Entry> entries, boolean imported) {
        ListTag list = new ListTag();
        for (Entry entry : entries) {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", entry.blueprintId());
            tag.m_128359_("State", entry.state().name());
            list.add(tag);
        }
        CompoundTag root = new CompoundTag();
        root.m_128379_(IMPORTED, imported);
        root.m_128365_(ENTRIES, list);
        CompoundTag persisted = player.getPersistentData().m_128469_(PERSISTED);
        persisted.m_128365_(ROOT, root);
        player.getPersistentData().m_128365_(PERSISTED, persisted);
    }
}
