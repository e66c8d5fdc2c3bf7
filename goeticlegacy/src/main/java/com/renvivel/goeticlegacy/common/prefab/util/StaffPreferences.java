/*
 * Stores eleven integer staff settings in the player's persistent data under one compound, holding
 * a version, an int array of field values and a revision counter. Every read and write passes
 * through normalize, which pads with defaults and clamps each entry with sanitizeValue. When the
 * level flag f_46443_ is set and nothing is stored, reads return defaults without writing.
 * Otherwise the first read seeds the compound from the first Void and Wild staves found on the
 * player, with revision 0. setField raises the revision on each real change, replaceClientSnapshot
 * overwrites the stored copy only where f_46443_ is set, and copyOnClone carries the compound over
 * to a new player.
 */
package com.renvivel.goeticlegacy.common.prefab.util;

import com.renvivel.goeticlegacy.common.item.WildBiomeStaff;
import com.renvivel.goeticlegacy.common.item.WildBiomeStaffState;
import com.renvivel.goeticlegacy.common.prefab.item.VoidShapingStaff;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Player-stored staff preferences shared by the Void and Wild staves.
 *
 * <p>Settings are kept in the player's persistent data, seeded from an owned
 * staff when absent, and copied on clone.</p>
 */
public final class StaffPreferences {
    /**
     * Indices into the stored array; they must stay below FIELD_COUNT and match the order of
     * defaults().
     */
    public static final int FIELD_INTERACTION_MODE = 0;
    public static final int FIELD_BLOCK_CHECK = 1;
    public static final int FIELD_SPEED = 2;
    public static final int FIELD_EFFECTS = 3;
    public static final int FIELD_BIOME_MODE = 4;
    public static final int FIELD_BIOME_RADIUS = 5;
    public static final int FIELD_BIOME_AREA = 6;
    public static final int FIELD_BIOME_BOX_HINT = 7;
    public static final int FIELD_CAPTURE_ALL_ENTITIES = 8;
    public static final int FIELD_PLACEMENT_MODE = 9;
    public static final int FIELD_INCLUDE_CONTENTS = 10;
    /**
     * The allowed values of FIELD_PLACEMENT_MODE.
     */
    public static final byte PLACEMENT_CLEAR = 0;
    public static final byte PLACEMENT_OVERWRITE = 1;
    public static final byte PLACEMENT_REQUIRE_EMPTY = 2;
    /**
     * Must equal defaults().length; mutate, setField and setStoredField all bound-check fields
     * against it.
     */
    public static final int FIELD_COUNT = 11;

    private static final String TAG_ROOT = "goeticlegacy:staff_prefs";
    private static final String TAG_VERSION = "Version";
    private static final String TAG_FIELDS = "Fields";
    private static final String TAG_REVISION = "Revision";
    private static final int CURRENT_VERSION = 2;

    private StaffPreferences() {}

    /**
     * Returns a new array on every call, because normalize fills it in place.
     */
    private static int[] defaults() {
        return new int[] {
            0, // interaction mode
            0, // block check
            1, // speed preset
            1, // effects on
            0, // Wild Staff mode
            8, // biome radius
            0, // biome area
            0, // biome box hint
            0, // captureAllEntities (creative-only)
            PLACEMENT_CLEAR,
            0
        };
    }

    /**
     * Where f_46443_ is not set, or data is already stored, serverValues may seed and write the
     * compound, so even a read can create the stored data.
     */
    public static int[] values(Player player) {
        if (player.m_9236_().f_46443_ && !player.getPersistentData().m_128441_(TAG_ROOT)) {
            return defaults();
        }
        return serverValues(player);
    }

    public static long revision(Player player) {
        CompoundTag data = player.getPersistentData();
        // Returns 0 when nothing has been stored yet.
        return data.m_128441_(TAG_ROOT) ? data.m_128469_(TAG_ROOT).m_128454_(TAG_REVISION) : 0L;
    }

    public static void replaceClientSnapshot(Player player, int[] snapshot, long revision) {
        if (!player.m_9236_().f_46443_) return;
        // A negative incoming revision is clamped to 0, and writeStored normalizes the snapshot.
        write(player, snapshot, Math.max(0L, revision));
    }

    public static int value(Player player, int field) {
        int[] values = values(player);
        // An out-of-range field yields 0, not a default.
        return field >= 0 && field < values.length ? values[field] : 0;
    }

    public static boolean flag(Player player, int field) {
        // True only for exactly 1.
        return value(player, field) == 1;
    }

    public static byte signed(Player player, int field) {
        // The cast keeps only the low 8 bits of the stored int.
        return (byte) value(player, field);
    }

    /** The default for a field, or 0 outside the known fields. */
    public static int defaultValue(int field) {
        int[] defaults = defaults();
        return field >= 0 && field < defaults.length ? defaults[field] : 0;
    }

    public static String describe(Player player) {
        int[] values = values(player);
        // Indexing directly is safe because normalize always returns FIELD_COUNT entries.
        return "interaction=" + values[FIELD_INTERACTION_MODE]
            + " blockCheck=" + values[FIELD_BLOCK_CHECK]
            + " speed=" + values[FIELD_SPEED]
            + " effects=" + values[FIELD_EFFECTS]
            + " biomeMode=" + values[FIELD_BIOME_MODE]
            + " biomeRadius=" + values[FIELD_BIOME_RADIUS]
            + " biomeArea=" + values[FIELD_BIOME_AREA]
            + " biomeBoxHint=" + values[FIELD_BIOME_BOX_HINT]
            + " captureAllEntities=" + values[FIELD_CAPTURE_ALL_ENTITIES]
            + " placementMode=" + values[FIELD_PLACEMENT_MODE]
            + " includeContents=" + values[FIELD_INCLUDE_CONTENTS];
    }

    public static boolean setField(ServerPlayer player, int field, int value) {
        if (field < 0 || field >= FIELD_COUNT) return false;
        // Without this seeding step, the first change would be written on top of defaults and the
        // staff-derived values would be lost.
        serverValues(player); // Seed from an owned staff before mutating.
        return setStoredField(player.getPersistentData(), field, value);
    }

    static boolean setStoredField(CompoundTag data, int field, int value) {
        if (field < 0 || field >= FIELD_COUNT) return false;
        int[] values = readStoredValues(data);
        int sanitized = sanitize(field, value);
        // Returns false when the sanitized value is already stored, and then the revision is left
        // as it is.
        if (values[field] == sanitized) return false;
        values[field] = sanitized;
        // A negative stored revision restarts from 0, and the counter stops at Long.MAX_VALUE
        // instead of wrapping. For example, revision 4 becomes 5.
        long previous = Math.max(0L, data.m_128469_(TAG_ROOT).m_128454_(TAG_REVISION));
        writeStored(data, values, previous == Long.MAX_VALUE ? previous : previous + 1L);
        return true;
    }

    public static void copyOnClone(Player oldPlayer, Player newPlayer) {
        CompoundTag oldData = oldPlayer.getPersistentData();
        // A no-op when the old player never stored preferences.
        if (!oldData.m_128441_(TAG_ROOT)) return;
        newPlayer.getPersistentData().m_128365_(TAG_ROOT, oldData.m_128469_(TAG_ROOT).m_6426_());
    }

    private static int[] serverValues(Player player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(TAG_ROOT)) {
            seedFromOwnedStaff(player);
        }
        return readStoredValues(data);
    }

    static int[] readStoredValues(CompoundTag data) {
        return normalize(data.m_128469_(TAG_ROOT).m_128465_(TAG_FIELDS));
    }

    /**
     * The m_21205_ and m_21206_ stacks are checked first, then the f_35974_ slots except index
     * f_35977_. The first Void staff and the first Wild staff each seed their own fields, and the
     * loop stops once both are found.
     */
    private static void seedFromOwnedStaff(Player player) {
        int[] seeded = defaults();
        Inventory inventory = player.m_150109_();
        boolean seedVoid = false;
        boolean seedWild = false;
        List<ItemStack> orderedStacks = new ArrayList<>();
        orderedStacks.add(player.m_21205_());
        orderedStacks.add(player.m_21206_());
        for (int slot = 0; slot < inventory.f_35974_.size(); slot++) {
            if (slot != inventory.f_35977_) orderedStacks.add(inventory.f_35974_.get(slot));
        }

        for (ItemStack stack : orderedStacks) {
            if (stack.m_41619_()) continue;
            if (!seedVoid && stack.m_41720_() instanceof VoidShapingStaff) {
                seeded[FIELD_INTERACTION_MODE] = StaffState.getInteractionMode(stack);
                seeded[FIELD_BLOCK_CHECK] = StaffState.getBlockReplaceCheck(stack);
                // Placement mode is derived from the block check only when the stack tag has
                // GoeticBlockReplaceCheck; otherwise it keeps PLACEMENT_CLEAR.
                if (stack.m_41783_() != null && stack.m_41783_().m_128441_("GoeticBlockReplaceCheck")) {
                    seeded[FIELD_PLACEMENT_MODE] = legacyPlacementMode(seeded[FIELD_BLOCK_CHECK]);
                }
                seeded[FIELD_SPEED] = StaffState.getSpeedPreset(stack);
                seeded[FIELD_EFFECTS] = StaffState.getEffectsEnabled(stack) ? 1 : 0;
                seedVoid = true;
            } else if (!seedWild && stack.m_41720_() instanceof WildBiomeStaff) {
                seeded[FIELD_BIOME_MODE] = WildBiomeStaffState.getMode(stack);
                seeded[FIELD_BIOME_RADIUS] = WildBiomeStaffState.getConversionRadius(stack);
                seedWild = true;
            }
            if (seedVoid && seedWild) break;
        }
        // Written even when no staff was found, so seeding happens once per player, with revision
        // 0.
        write(player, seeded, 0L);
    }

    private static void write(Player player, int[] snapshot, long revision) {
        writeStored(player.getPersistentData(), snapshot, revision);
    }

    private static void writeStored(CompoundTag destination, int[] snapshot, long revision) {
        // The existing root is taken, its version, fields and revision are set, and it is stored
        // back under TAG_ROOT.
        CompoundTag root = destination.m_128469_(TAG_ROOT).m_6426_();
        root.m_128405_(TAG_VERSION, CURRENT_VERSION);
        root.m_128385_(TAG_FIELDS, normalize(snapshot));
        root.m_128356_(TAG_REVISION, revision);
        destination.m_128365_(TAG_ROOT, root);
    }

    private static int[] normalize(int[] raw) {
        // Shorter arrays are padded with defaults and longer ones are cut to FIELD_COUNT; an empty
        // array yields all defaults.
        int[] normalized = defaults();
        for (int i = 0; i < Math.min(normalized.length, raw.length); i++) {
            normalized[i] = sanitize(i, raw[i]);
        }
        // Older snapshots without a placement mode derive it from the block check.
        if (raw.length > FIELD_BLOCK_CHECK && raw.length <= FIELD_PLACEMENT_MODE) {
            normalized[FIELD_PLACEMENT_MODE] = legacyPlacementMode(normalized[FIELD_BLOCK_CHECK]);
        }
        return normalized;
    }

    public static byte legacyPlacementMode(int blockCheck) {
        // Any nonzero block check maps to PLACEMENT_REQUIRE_EMPTY.
        return blockCheck == 0 ? PLACEMENT_OVERWRITE : PLACEMENT_REQUIRE_EMPTY;
    }

    public static int sanitizeValue(int field, int value) {
        // Invalid values fall back per field. Speed 7 becomes 1, radius 20 becomes 16 and radius 2
        // becomes 4, and placement 5 becomes PLACEMENT_REQUIRE_EMPTY rather than the default of
        // PLACEMENT_CLEAR. An unknown field passes its value through unchanged.
        return switch (field) {
            case FIELD_INTERACTION_MODE -> value == 1 ? 1 : 0;
            case FIELD_BLOCK_CHECK -> value >= 0 && value <= 3 ? value : 0;
            case FIELD_SPEED -> value >= 0 && value <= 5 ? value : 1;
            case FIELD_EFFECTS -> value == 1 ? 1 : 0;
            case FIELD_BIOME_MODE -> value >= 0 && value <= 2 ? value : 0;
            case FIELD_BIOME_RADIUS -> Math.max(4, Math.min(16, value));
            case FIELD_BIOME_AREA -> value >= 0 && value <= 2 ? value : 0;
            case FIELD_BIOME_BOX_HINT -> value == 1 ? 1 : 0;
            case FIELD_CAPTURE_ALL_ENTITIES -> value == 1 ? 1 : 0; // creative-only enforced at mutation time
            case FIELD_PLACEMENT_MODE -> value >= 0 && value <= 2 ? value : PLACEMENT_REQUIRE_EMPTY;
            case FIELD_INCLUDE_CONTENTS -> value == 1 ? 1 : 0;
            default -> value;
        };
    }

    private static int sanitize(int field, int value) { return sanitizeValue(field, value); }
}
