/*
 * Applies a player's requested preference changes on the server. mutate range-checks the field,
 * forces capture-all to 0 outside creative mode, sanitizes the value and skips values already
 * stored. It then ends an ongoing staff use if the change affects that staff, and stores the
 * value. A stored interaction-mode change cancels the prefab session. A speed, block-check or
 * effects change refreshes the session's options instead.
 */
package com.renvivel.goeticlegacy.common.prefab.util;

import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.request.StaffPrefabInteractionSource;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncStaffPreferences;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public final class StaffPreferenceService {

    private StaffPreferenceService() {
    }

    public static void update(ServerPlayer player, int field, int value, long requestId) {
        boolean mutated = mutate(player, field, value);

        if (mutated) {
            applyPrefabSessionEffect(player, field);
        }

        // The sync is sent even when nothing changed, carrying the request id, so the client also
        // gets the stored values back after a rejected or no-op request.
        PacketSyncStaffPreferences.send(player, requestId);
    }

    /**
     * A negative argument means the setting was not sent, and setIfPresent skips it.
     */
    public static void updateLegacy(ServerPlayer player, int speed, int blockCheck, int effects, int classic) {
        boolean interaction = setIfPresent(player, StaffPreferences.FIELD_INTERACTION_MODE, classic);
        boolean options = false;
        options |= setIfPresent(player, StaffPreferences.FIELD_SPEED, speed);
        options |= setIfPresent(player, StaffPreferences.FIELD_BLOCK_CHECK, blockCheck);
        options |= setIfPresent(player, StaffPreferences.FIELD_EFFECTS, effects);

        // At most one session effect runs. FIELD_SPEED is passed for any of the three option
        // fields because applyPrefabSessionEffect refreshes options for all of them alike.
        if (interaction) {
            applyPrefabSessionEffect(player, StaffPreferences.FIELD_INTERACTION_MODE);
        } else if (options) {
            applyPrefabSessionEffect(player, StaffPreferences.FIELD_SPEED);
        }

        if (interaction || options) {
            // Unlike update, the sync is skipped when nothing changed, and it carries no request
            // id.
            PacketSyncStaffPreferences.send(player);
        }
    }

    private static boolean setIfPresent(ServerPlayer player, int field, int value) {
        return value >= 0 && mutate(player, field, value);
    }

    private static boolean mutate(ServerPlayer player, int field, int value) {
        if (field < 0 || field >= StaffPreferences.FIELD_COUNT) {
            return false;
        }

        // Capturing all entities is only allowed in creative mode.
        if (field == StaffPreferences.FIELD_CAPTURE_ALL_ENTITIES && !player.m_7500_()) {
            // The request is turned into a clear, so a non-creative player can switch capture-all
            // off but never on.
            value = 0;
        }

        final int sanitized = StaffPreferences.sanitizeValue(field, value);
        // On the server this read seeds the stored preferences if they are missing, so the
        // comparison is against real stored values.
        if (StaffPreferences.value(player, field) == sanitized) {
            return false;
        }

        if (player.m_6117_()) {
            Item item = player.m_21211_().m_41720_();
            boolean biome = item instanceof WildBiomeStaff;
            boolean shaping = item instanceof VoidShapingStaff;
            if (interruptsUse(field, biome, shaping)) {
                player.m_21253_();
            }
        }
        return StaffPreferences.setField(player, field, sanitized);
    }

    /**
     * The result depends only on the arguments. For example, changing speed while using a shaping
     * staff returns false, and the use continues.
     */
    static boolean interruptsUse(int field, boolean biomeStaff, boolean shapingStaff) {
        return (biomeStaff && (
                field == StaffPreferences.FIELD_BIOME_MODE
                        || field == StaffPreferences.FIELD_BIOME_AREA
                        || field == StaffPreferences.FIELD_BIOME_RADIUS))
                || (shapingStaff && field == StaffPreferences.FIELD_INTERACTION_MODE);
    }

    private static void applyPrefabSessionEffect(ServerPlayer player, int field) {
        if (field == StaffPreferences.FIELD_INTERACTION_MODE) {
            PrefabInteractionSessionManager.cancel(player, "staff interaction preference changed");
        } else if (field == StaffPreferences.FIELD_SPEED
                || field == StaffPreferences.FIELD_BLOCK_CHECK
                || field == StaffPreferences.FIELD_EFFECTS) {
            PrefabInteractionSessionManager.refreshOptions(player, StaffPrefabInteractionSource.freeze(player));
        }
    }
}
