/*
 * Keeps a player's staff preferences as a nine-slot int array in the player's persistent data, in
 * one compound that also holds a format version and a revision counter. Every read passes through
 * normalize, so callers always get FIELD_COUNT sanitized entries. On the server the first read
 * seeds the compound from staffs the player carries. On the client, reads give defaults until
 * replaceClientSnapshot stores a received copy. Each stored change raises the revision, while
 * seeding writes revision 0.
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

public final class StaffPreferences {
    // Field indices into the preference array stored in the player's persistent data.
    public static final int FIELD_INTERACTION_MODE = 0;
    public static final int FIELD_BLOCK_CHECK = 1;
    public static final int FIELD_SPEED = 2;
    public static final int FIELD_EFFECTS = 3;
    public static final int FIELD_BIOME_MODE = 4;
    public static final int FIELD_BIOME_RADIUS = 5;
    public static final int FIELD_BIOME_AREA = 6;
    public static final int FIELD_BIOME_BOX_HINT = 7;
    public static final int FIELD_CAPTURE_ALL_ENTITIES = 8;
    public static final int FIELD_COUNT = 9;

    private static final String TAG_ROOT = "goeticlegacy:staff_prefs";
    private static final String TAG_VERSION = "Version";
    private static final String TAG_FIELDS = "Fields";
    private static final String TAG_REVISION = "Revision";
    private static final int CURRENT_VERSION = 1;

    private StaffPreferences() {
    }

    /**
     * Builds a fresh array on each call, so callers may change it. Its order must match the FIELD_
     * indices, and its nine entries set the length that normalize and describe rely on.
     */
    private static int[] defaults() {
        return new int[] {
                StaffState.INTERACTION_MODERN,
                StaffState.BLOCK_CHECK_DISABLED,
                StaffState.SPEED_1X,
                1,
                0,
                8,
                0,
                0,
                0
        };
    }

    public static int[] values(Player player) {
        // A client with nothing received yet gets defaults and nothing is written. A client that
        // already holds a snapshot reads it through serverValues, which seeds only when the
        // compound is missing.
        if (player.m_9236_().f_46443_ && !player.getPersistentData().m_128441_(TAG_ROOT)) {
            return defaults();
        }

        return serverValues(player);
    }

    public static long revision(Player player) {
        CompoundTag persistent = player.getPersistentData();
        // A missing compound reads as revision 0, the same value that seeding writes.
        return persistent.m_128441_(TAG_ROOT)
                ? persistent.m_128469_(TAG_ROOT).m_128454_(TAG_REVISION)
                : 0L;
    }

    public static void replaceClientSnapshot(Player player, int[] values, long revision) {
        if (!player.m_9236_().f_46443_) {
            return;
        }
        // A negative revision is stored as 0. The values are normalized on write, so a short or
        // out-of-range array is repaired rather than rejected.
        write(player, values, Math.max(0L, revision));
    }

    public static int value(Player player, int field) {
        int[] values = values(player);
        // An out-of-range field index reads as 0 instead of throwing.
        return field >= 0 && field < values.length ? values[field] : 0;
    }

    public static boolean flag(Player player, int field) {
        return value(player, field) == 1;
    }

    public static byte signed(Player player, int field) {
        // Keeps only the low eight bits. Every sanitized range here fits in a byte, for example
        // speed 0 to 5.
        return (byte) value(player, field);
    }

    public static int defaultValue(int field) {
        int[] defaults = defaults();
        return field >= 0 && field < defaults.length ? defaults[field] : 0;
    }

    public static String describe(Player player) {
        int[] v = values(player);
        // Direct indexing holds because values always returns FIELD_COUNT entries.
        return "interaction=" + v[FIELD_INTERACTION_MODE]
                + " blockCheck=" + v[FIELD_BLOCK_CHECK]
                + " speed=" + v[FIELD_SPEED]
                + " effects=" + v[FIELD_EFFECTS]
                + " biomeMode=" + v[FIELD_BIOME_MODE]
                + " biomeRadius=" + v[FIELD_BIOME_RADIUS]
                + " biomeArea=" + v[FIELD_BIOME_AREA]
                + " biomeBoxHint=" + v[FIELD_BIOME_BOX_HINT]
                + " captureAllEntities=" + v[FIELD_CAPTURE_ALL_ENTITIES];
    }

    public static boolean setField(ServerPlayer player, int field, int value) {
        if (field < 0 || field >= FIELD_COUNT) {
            return false;
        }

        // Ensures the stored preferences exist (seeded from owned staffs) before changing one.
        serverValues(player);
        // Returns false when the sanitized value equals the stored one, so a no-op neither writes
        // nor raises the revision.
        return setStoredField(player.getPersistentData(), field, value);
    }

    /**
     * Takes the persistent compound directly and does not seed. With no stored compound it starts
     * from defaults.
     */
    static boolean setStoredField(CompoundTag persistent, int field, int value) {
        if (field < 0 || field >= FIELD_COUNT) {
            return false;
        }

        int[] values = readStoredValues(persistent);
        int sanitized = sanitize(field, value);
        // The comparison uses the sanitized value. Setting speed to 9 becomes SPEED_1X, which is a
        // no-op if speed is already 1X.
        if (values[field] == sanitized) {
            return false;
        }

        values[field] = sanitized;
        long current = Math.max(0L, persistent.m_128469_(TAG_ROOT).m_128454_(TAG_REVISION));
        // The revision stops at Long.MAX_VALUE instead of wrapping negative. A negative stored
        // revision is first lifted to 0, so the next write stores 1.
        writeStored(persistent, values, current == Long.MAX_VALUE ? current : current + 1L);
        return true;
    }

    public static void copyOnClone(Player oldPlayer, Player newPlayer) {
        CompoundTag oldPersistent = oldPlayer.getPersistentData();
        if (!oldPersistent.m_128441_(TAG_ROOT)) {
            return;
        }

        // Stores a copy, so the two players do not share one compound. If the old player has no
        // preferences, the new player's data is left as it is.
        newPlayer.getPersistentData().m_128365_(TAG_ROOT, oldPersistent.m_128469_(TAG_ROOT).m_6426_());
    }

    private static int[] serverValues(Player player) {
        CompoundTag persistent = player.getPersistentData();
        if (!persistent.m_128441_(TAG_ROOT)) {
            seedFromOwnedStaff(player);
        }

        return readStoredValues(persistent);
    }

    static int[] readStoredValues(CompoundTag persistent) {
        // A missing compound or array reads as empty, and normalize turns that into the full
        // default array.
        return normalize(persistent.m_128469_(TAG_ROOT).m_128465_(TAG_FIELDS));
    }

    private static void seedFromOwnedStaff(Player player) {
        int[] values = defaults();
        Inventory inventory = player.m_150109_();
        boolean seededVoid = false;
        boolean seededBiome = false;

        // Scans the main hand, then the off hand, then the rest of the main inventory, so a held
        // staff wins over one in storage.
        List<ItemStack> stacks = new ArrayList<>();
        stacks.add(player.m_21205_());
        stacks.add(player.m_21206_());

        for (int i = 0; i < inventory.f_35974_.size(); i++) {
            // The selected slot is already covered by the main hand.
            if (i == inventory.f_35977_) {
                continue;
            }
            stacks.add(inventory.f_35974_.get(i));
        }

        for (ItemStack stack : stacks) {
            if (stack.m_41619_()) {
                continue;
            }

            // Only the first staff of each kind counts. A shaping staff fills the first four
            // fields and a biome staff fills mode and radius. Area, box hint and capture-all keep
            // their defaults.
            if (!seededVoid && stack.m_41720_() instanceof VoidShapingStaff) {
                values[FIELD_INTERACTION_MODE] = StaffState.getInteractionMode(stack);
                values[FIELD_BLOCK_CHECK] = StaffState.getBlockReplaceCheck(stack);
                values[FIELD_SPEED] = StaffState.getSpeedPreset(stack);
                values[FIELD_EFFECTS] = StaffState.getEffectsEnabled(stack) ? 1 : 0;
                seededVoid = true;
            } else if (!seededBiome && stack.m_41720_() instanceof WildBiomeStaff) {
                values[FIELD_BIOME_MODE] = WildBiomeStaffState.getMode(stack);
                values[FIELD_BIOME_RADIUS] = WildBiomeStaffState.getConversionRadius(stack);
                seededBiome = true;
            }

            if (seededVoid && seededBiome) {
                break;
            }
        }

        // Values read from stack NBT are not checked here. write normalizes them, so a stored
        // radius of 20 is saved as 16.
        write(player, values, 0L);
    }

    private static void write(Player player, int[] values, long revision) {
        writeStored(player.getPersistentData(), values, revision);
    }

    private static void writeStored(CompoundTag persistent, int[] values, long revision) {
        // Copies the existing compound so any other keys in it survive, then overwrites version,
        // fields and revision and puts the copy back.
        CompoundTag root = persistent.m_128469_(TAG_ROOT).m_6426_();
        root.m_128405_(TAG_VERSION, CURRENT_VERSION);
        root.m_128385_(TAG_FIELDS, normalize(values));
        root.m_128356_(TAG_REVISION, revision);
        persistent.m_128365_(TAG_ROOT, root);
    }

    private static int[] normalize(int[] raw) {
        int[] values = defaults();
        // Copies only the overlap. A three-entry array keeps its first three values, sanitized,
        // and the other six take defaults. Entries past the ninth are dropped.
        for (int i = 0; i < Math.min(values.length, raw.length); i++) {
            values[i] = sanitize(i, raw[i]);
        }
        return values;
    }

    public static int sanitizeValue(int field, int value) {
        return switch (field) {
            case FIELD_INTERACTION_MODE -> value == StaffState.INTERACTION_CLASSIC
                    ? StaffState.INTERACTION_CLASSIC
                    : StaffState.INTERACTION_MODERN;
            case FIELD_BLOCK_CHECK -> value >= StaffState.BLOCK_CHECK_DISABLED
                    && value <= StaffState.BLOCK_CHECK_CLEAR_INTERIOR ? value : StaffState.BLOCK_CHECK_DISABLED;
            case FIELD_SPEED -> value >= StaffState.SPEED_0_5X && value <= StaffState.SPEED_10X
                    ? value : StaffState.SPEED_1X;
            case FIELD_EFFECTS -> value == 1 ? 1 : 0;
            case FIELD_BIOME_MODE -> value >= 0 && value <= 2 ? value : 0;
            // Radius is clamped, so 2 becomes 4 and 20 becomes 16. The other fields instead
            // replace an out-of-range value with a fixed fallback.
            case FIELD_BIOME_RADIUS -> Math.max(4, Math.min(16, value));
            case FIELD_BIOME_AREA -> value >= 0 && value <= 2 ? value : 0;
            case FIELD_BIOME_BOX_HINT, FIELD_CAPTURE_ALL_ENTITIES -> value == 1 ? 1 : 0;
            // An unknown field index passes through unchanged. Every caller above range-checks the
            // field first.
            default -> value;
        };
    }

    private static int sanitize(int field, int value) {
        return sanitizeValue(field, value);
    }
}
