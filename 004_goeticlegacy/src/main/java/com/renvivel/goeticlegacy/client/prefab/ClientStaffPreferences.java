/*
 * Keeps a client-side copy of nine staff preference values. It is built from the latest server
 * snapshot, with any local edits the server has not yet acknowledged laid on top. beginUpdate
 * records an edit under a fresh request id and pushes the merged array to the local player at
 * once. applySnapshot takes in server data, drops the acknowledged edit and pushes again. clear
 * resets all shared static state, and reapply re-pushes it onto a given player. Every method that
 * changes this state is synchronized on the class.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientStaffPreferences {
    private ClientStaffPreferences() {}

    /**
     * A local edit, stored already sanitized so it can be copied straight into the merged array.
     */
    private record Pending(int field, int value) {}

    /**
     * Keyed by request id in insertion order, so two pending edits to the same field resolve to
     * the later one. For example, ids 3 and 5 both setting field 2 leave id 5's value.
     */
    private static final Map<Long, Pending> PENDING = new LinkedHashMap<>();
    /**
     * Starts at 1 so that 0 can mean "rejected" from beginUpdate. applySnapshot never removes ids
     * of 0 or less.
     */
    private static long nextRequestId = 1L;
    /**
     * -1 means no snapshot has arrived yet, so the first snapshot with any revision from -1 up is
     * accepted.
     */
    private static long authoritativeRevision = -1L;
    private static int[] authoritative;

    /**
     * Falls back to the field default while there is no local player.
     */
    public static int value(int field) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? StaffPreferences.defaultValue(field) : StaffPreferences.value(player, field);
    }

    public static synchronized long beginUpdate(int field, int value) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Fields outside 0..8 would index past the nine-element arrays, so they are refused with
        // 0L and nothing is recorded.
        if (player == null || field < 0 || field >= 9) return 0L;
        long requestId = nextRequestId++;
        int sanitized = StaffPreferences.sanitizeValue(field, value);
        PENDING.put(requestId, new Pending(field, sanitized));
        rebuildPlayerMirror(player);
        return requestId;
    }

    public static synchronized void applySnapshot(
        int[] values,
        long revision,
        long acknowledgedRequestId
    ) {
        // An equal revision still replaces the values. An older, late snapshot is ignored here,
        // but its acknowledgement below is still honoured.
        if (revision >= authoritativeRevision) {
            authoritative = normalize(values);
            authoritativeRevision = revision;
        }
        // The acknowledged edit is dropped whether or not the snapshot itself was accepted.
        if (acknowledgedRequestId > 0L) PENDING.remove(acknowledgedRequestId);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) rebuildPlayerMirror(player);
    }

    public static synchronized void clear() {
        PENDING.clear();
        authoritative = null;
        authoritativeRevision = -1L;
        // Request ids start again from 1 after a clear.
        nextRequestId = 1L;
    }

    public static synchronized void reapply(LocalPlayer player) {
        if (player != null) rebuildPlayerMirror(player);
    }

    /**
     * Always yields nine sanitized values. A null or short input is padded with defaults and extra
     * entries are ignored. For example, a four-element input takes fields 4..8 from the defaults.
     */
    private static int[] normalize(int[] values) {
        int[] result = new int[9];
        for (int field = 0; field < result.length; field++) {
            int value = values != null && field < values.length
                ? values[field]
                : StaffPreferences.defaultValue(field);
            result[field] = StaffPreferences.sanitizeValue(field, value);
        }
        return result;
    }

    private static void rebuildPlayerMirror(LocalPlayer player) {
        // Cloned so that overlaying pending edits never alters the stored snapshot.
        int[] merged = authoritative != null
            ? authoritative.clone()
            : normalize(null);
        for (Pending pending : PENDING.values()) merged[pending.field()] = pending.value();
        StaffPreferences.replaceClientSnapshot(
            player,
            merged,
            Math.max(0L, authoritativeRevision));
    }
}
