/*
 * Holds a fixed set of retired entry ids and removes those ids from saved loadouts. isRetired is a
 * plain membership test. clearSelections drops a saved selection only when its id is retired and
 * the caller's predicate reports it as not currently defined, so a retired id that is still
 * defined is kept.
 */
package com.renvivel.goeticlegacy.common.nightcube.entry;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class NightCubeRetiredEntries {
    private NightCubeRetiredEntries() {
    }

    /**
     * Lookups match the exact string, namespace before the colon included, so ids that differ only
     * in namespace do not match.
     */
    private static final Set<String> IDS = Set.of(
            "goeticlegacy:sculk_heart",
            "goety_revelation:blessing_scroll",
            "enigmaticlegacy:the_twist",
            "enigmaticlegacy:hunter_guidebook",
            "enigmaticlegacy:animal_guidebook",
            "enigmaticlegacy:the_acknowledgment",
            "enigmaticlegacy:avarice_scroll",
            "enigmaticlegacy:xp_scroll",
            "enigmaticlegacy:escape_scroll",
            "enigmaticlegacy:heaven_scroll",
            "enigmaticlegacy:cursed_scroll",
            "enigmaticlegacy:fabulous_scroll",
            "enigmaticlegacy:enigmatic_item",
            "enigmaticlegacy:golem_heart",
            "enigmaticlegacy:angel_blessing",
            "enigmaticlegacy:blazing_core",
            "enigmaticlegacy:ocean_stone",
            "enigmaticlegacy:void_pearl",
            "enigmaticlegacy:eye_of_nebula",
            "enigmaticlegacy:the_cube",
            "enigmaticaddons:false_justice",
            "enigmaticaddons:sanguinary_handbook",
            "enigmaticaddons:ode_to_living",
            "enigmaticaddons:void_tome",
            "enigmaticaddons:night_scroll",
            "enigmaticaddons:thunder_scroll",
            "enigmaticaddons:violence_scroll",
            "enigmaticaddons:cursed_xp_scroll",
            "enigmaticdelicacy:fading_scroll",
            "enigmaticaddons:hunter_scroll",
            "enigmaticaddons:explorer_scroll",
            "enigmaticaddons:survivor_scroll",
            "enigmaticaddons:illusion_lantern",
            "enigmaticaddons:forgotten_ice",
            "enigmaticaddons:revival_leaf",
            "enigmaticaddons:the_bless",
            "enigmaticaddons:lost_engine",
            "enigmaticlegacy:cosmic_scroll",
            "enigmaticaddons:etherium_core",
            "enigmaticlegacy:the_infinitum"
    );

    public static boolean isRetired(String entryId) {
        return IDS.contains(entryId);
    }

    /** Clears saved build selections of retired entries that are no longer defined. */
    public static boolean clearSelections(CompoundTag inventory, Predicate<String> currentlyDefined) {
        // The main and overflow loadout lists are cleaned in one pass. The result is true when at
        // least one element was removed from either list.
        boolean changed = false;
        for (String key : new String[]{"EntryLoadout", "EntryLoadoutOverflow"}) {
            ListTag entries = inventory.m_128437_(key, 10);
            // Walks each list from the end so that removing index i does not shift elements still
            // to be visited. A forward loop would skip the element that moves into i.
            for (int i = entries.size() - 1; i >= 0; i--) {
                String entryId = entries.m_128728_(i).m_128461_("Entry");
                if (IDS.contains(entryId) && !currentlyDefined.test(entryId)) {
                    // Removal happens in the list read from the passed inventory tag, so the
                    // caller's tag holds the change.
                    entries.remove(i);
                    changed = true;
                }
            }
        }
        return changed;
    }
}
