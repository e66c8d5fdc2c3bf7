/*
 * Keeps a client-side copy of the staff preference values. Server snapshots set the authoritative
 * array, and beginUpdate records predicted field values keyed by request id. After each change,
 * rebuildPlayerMirror takes the authoritative array (or defaults), lays every pending prediction
 * over it, and pushes the result to the local player through
 * StaffPreferences.replaceClientSnapshot. When a snapshot acknowledges a request id, that
 * prediction is dropped so the server value shows again. clear resets all of this state, including
 * request numbering.
 */
package com.renvivel.goeticlegacy.client.prefab;

import com.renvivel.goeticlegacy.common.prefab.util.StaffPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client prediction overlay for staff preferences.
 *
 * <p>The server snapshot is authoritative, while a request creates an immediate predicted value
 * until a snapshot acknowledges it.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class ClientStaffPreferences {
    private record Pending(int field, int value) {}
    /**
     * Predictions keyed by request id. Insertion order is kept, so if two pending requests set the
     * same field, the later one wins when the mirror is rebuilt.
     */
    private static final Map<Long, Pending> PENDING = new LinkedHashMap<>();
    private static long nextRequestId = 1L;
    /**
     * -1 means no snapshot has arrived yet, so the first snapshot with any revision of 0 or more
     * is accepted.
     */
    private static long authoritativeRevision = -1L;
    private static int[] authoritative;

    private ClientStaffPreferences() {}

    /**
     * Reads from the player, so the result includes pending predictions and not only server
     * values. Without a player it falls back to the field's default.
     */
    public static int value(int field) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? StaffPreferences.defaultValue(field) : StaffPreferences.value(player, field);
    }

    /**
     * Returns 0 when there is no player or the field is outside 0..10. applySnapshot only removes
     * ids above 0, so 0 never matches a pending entry. Ids start at 1 and increase.
     */
    public static synchronized long beginUpdate(int field, int value) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || field < 0 || field >= 11) return 0L;
        long requestId = nextRequestId++;
        int sanitized = StaffPreferences.sanitizeValue(field, value);
        PENDING.put(requestId, new Pending(field, sanitized));
        rebuildPlayerMirror(player);
        return requestId;
    }

    public static synchronized void applySnapshot(int[] values, long revision, long acknowledgedRequestId) {
        // An equal revision still replaces the values, and an older one is ignored. Its
        // acknowledgement below is still honoured either way.
        if (revision >= authoritativeRevision) {
            authoritative = normalize(values);
            authoritativeRevision = revision;
        }
        if (acknowledgedRequestId > 0L) PENDING.remove(acknowledgedRequestId);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) rebuildPlayerMirror(player);
    }

    public static synchronized void clear() {
        PENDING.clear();
        authoritative = null;
        authoritativeRevision = -1L;
        nextRequestId = 1L;
    }

    /**
     * Rebuilds the given local player's preference mirror from the authoritative snapshot and
     * the pending predictions.
     */
    public static synchronized void reapply(LocalPlayer player) {
        if (player != null) rebuildPlayerMirror(player);
    }

    /**
     * Always builds a fresh 11-slot array. For example, a 4-element input fills slots 4..10 with
     * defaults, and every slot is then sanitized.
     */
    private static int[] normalize(int[] values) {
        int[] result = new int[11];
        for (int field = 0; field < result.length; field++) {
            int value = values != null && field < values.length
                ? values[field] : StaffPreferences.defaultValue(field);
            result[field] = StaffPreferences.sanitizeValue(field, value);
        }
        return result;
    }

    private static void rebuildPlayerMirror(LocalPlayer player) {
        // The clone keeps the stored authoritative array free of predicted values.
        int[] merged = authoritative != null
            ? authoritative.clone() : normalize(null);
        // Pending predictions override the authoritative values.
        for (Pending pending : PENDING.values()) {
            merged[pending.field()] = pending.value();
        }
        // Before any snapshot arrives the revision is -1, which is passed on as 0.
        StaffPreferences.replaceClientSnapshot(player, merged, Math.max(0L, authoritativeRevision));
    }
}
