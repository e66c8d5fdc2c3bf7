/*
 * Applies staff preference changes for a server player: update sets one field, updateLegacy sets
 * up to four, and both go through mutate. mutate sanitizes the value, skips it when unchanged, may
 * stop the player's current item use, and stores the value with StaffPreferences.setField. A
 * stored change then either cancels or refreshes the player's prefab interaction session,
 * depending on the field, and the preferences are sent back with PacketSyncStaffPreferences.
 */
package com.renvivel.goeticlegacy.common.prefab.util;

import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionSessionManager;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;
import com.renvivel.goeticlegacy.common.prefab.request.StaffPrefabInteractionSource;
import com.renvivel.goeticlegacy.network.prefab.PacketSyncStaffPreferences;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Server-authoritative mutation path for all staff preferences.
 *
 * <p>It validates each field against the player's current capabilities, stores
 * the canonical value on the player, and immediately publishes the resulting
 * snapshot with the caller's mutation sequence.</p>
 */
public final class StaffPreferenceService {
    private StaffPreferenceService() {}

    public static void update(ServerPlayer player, int field, int value, long mutationSequence) {
        boolean changed = mutate(player, field, value);
        if (changed) applyPrefabSessionEffect(player, field);
        // The sync is sent even when the value was rejected or unchanged, so every
        // mutationSequence gets an answer carrying the server's current values.
        PacketSyncStaffPreferences.send(player, mutationSequence);
    }

    /** Best-effort compatibility path for a simultaneous legacy multi-field update. */
    public static void updateLegacy(
        ServerPlayer player,
        int speedPreset,
        int blockReplaceCheck,
        int effectsEnabled,
        int interactionMode
    ) {
        // A negative argument means the field is absent and is skipped; interaction mode is
        // applied first.
        boolean interactionChanged = setIfPresent(player, StaffPreferences.FIELD_INTERACTION_MODE, interactionMode);
        boolean optionsChanged = setIfPresent(player, StaffPreferences.FIELD_SPEED, speedPreset);
        optionsChanged |= setIfPresent(player, StaffPreferences.FIELD_BLOCK_CHECK, blockReplaceCheck);
        optionsChanged |= setIfPresent(player, StaffPreferences.FIELD_EFFECTS, effectsEnabled);
        // Only one session effect runs: an interaction-mode change cancels the session and wins
        // over a refresh. Passing FIELD_SPEED selects the refresh branch for any option change.
        if (interactionChanged) applyPrefabSessionEffect(player, StaffPreferences.FIELD_INTERACTION_MODE);
        else if (optionsChanged) applyPrefabSessionEffect(player, StaffPreferences.FIELD_SPEED);
        // Unlike update, this sends only when something changed, and it sends no mutation
        // sequence.
        if (interactionChanged || optionsChanged) PacketSyncStaffPreferences.send(player);
    }

    private static boolean setIfPresent(ServerPlayer player, int field, int value) {
        // A negative value short-circuits, so mutate is never reached; for example, -1 leaves the
        // field untouched.
        return value >= 0 && mutate(player, field, value);
    }

    private static boolean mutate(ServerPlayer player, int field, int value) {
        if (field < 0 || field >= StaffPreferences.FIELD_COUNT) return false;
        // When player.m_7500_() is false, capture-all is forced to 0, so that player can only
        // switch it off.
        if (field == StaffPreferences.FIELD_CAPTURE_ALL_ENTITIES && !player.m_7500_()) value = 0;
        int sanitized = StaffPreferences.sanitizeValue(field, value);
        // The comparison uses the sanitized value. For example, a requested speed of 9 sanitizes
        // to 1, which counts as no change if 1 is already stored.
        if (StaffPreferences.value(player, field) == sanitized) return false;

        // Item use is stopped before the value is stored, and only for field and staff pairs
        // chosen by interruptsUse.
        if (player.m_6117_()) {
            Item item = player.m_21211_().m_41720_();
            boolean wild = item instanceof WildBiomeStaff;
            boolean shaping = item instanceof VoidShapingStaff;
            if (interruptsUse(field, wild, shaping)) {
                player.m_21253_();
            }
        }
        // setField sanitizes again and raises the revision; its result becomes mutate's changed
        // flag.
        return StaffPreferences.setField(player, field, sanitized);
    }

    /**
     * A pure check (&& binds tighter than ||). A Wild staff with FIELD_BIOME_RADIUS gives true, a
     * Void staff with FIELD_INTERACTION_MODE gives true, and a Void staff with FIELD_SPEED gives
     * false.
     */
    static boolean interruptsUse(int field, boolean wild, boolean shaping) {
        return wild && (field == StaffPreferences.FIELD_BIOME_MODE
            || field == StaffPreferences.FIELD_BIOME_AREA
            || field == StaffPreferences.FIELD_BIOME_RADIUS)
            || shaping && field == StaffPreferences.FIELD_INTERACTION_MODE;
    }

    /**
     * Fields not listed here, such as the biome fields, capture-all and include-contents, trigger
     * no session effect.
     */
    private static void applyPrefabSessionEffect(ServerPlayer player, int field) {
        if (field == StaffPreferences.FIELD_INTERACTION_MODE) {
            PrefabInteractionSessionManager.cancel(player, "staff interaction preference changed");
            return;
        }
        if (field == StaffPreferences.FIELD_SPEED || field == StaffPreferences.FIELD_BLOCK_CHECK
            || field == StaffPreferences.FIELD_PLACEMENT_MODE || field == StaffPreferences.FIELD_EFFECTS) {
            PrefabInteractionSessionManager.refreshOptions(player, StaffPrefabInteractionSource.freeze(player));
        }
    }
}
