package com.renvivel.goeticlegacy.common.prefab.util;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;

/**
 * Per-staff state held on the player's ItemStack NBT – long-lived preferences like
 * "speed preset" and "interaction mode" plus transient state like "blueprint action"
 * and "corner 1" of an in-progress selection. Persists with the staff itself.
 *
 * Every reader handles missing keys by returning the default.
 * Every writer ensures the NBT compound exists.
 *
 * The echo wheel open/closed flag does not travel with the staff; it is kept in a
 * static field (see {@link #setEchoWheelOpen(boolean)}).
 */
public class StaffState {

    /**
     * getBlueprintAction returns whatever byte is stored, with no range check against these
     * constants.
     */
    public static final byte ACTION_PREVIEW = 0;
    public static final byte ACTION_PLACE = 1;
    public static final byte ACTION_RETRACT = 2;
    public static final byte ACTION_CREATE = 3;
    public static final byte ACTION_COPY = 4;
    public static final byte ACTION_TRACE = 5;
    private static final String TAG_BLUEPRINT_ACTION = "GoeticBlueprintAction";

    public static boolean isSelectionAction(byte action) {
        return action == ACTION_CREATE || action == ACTION_COPY || action == ACTION_TRACE;
    }

    public static final byte PRESET_CORNER = 0;
    public static final byte PRESET_FRONT_MIDDLE = 1;
    public static final byte PRESET_CENTER = 2;
    private static final String TAG_PLACEMENT_PRESET = "GoeticPlacementPreset";

    public static final byte BLOCK_CHECK_DISABLED = 0;
    public static final byte BLOCK_CHECK_ENABLED = 1;
    public static final byte BLOCK_CHECK_CLEAR = 2;
    public static final byte BLOCK_CHECK_CLEAR_INTERIOR = 3;
    private static final String TAG_BLOCK_REPLACE_CHECK = "GoeticBlockReplaceCheck";

    public static final byte SPEED_0_5X = 0;
    public static final byte SPEED_1X = 1;
    public static final byte SPEED_1_5X = 2;
    public static final byte SPEED_3X = 3;
    public static final byte SPEED_6X = 4;
    public static final byte SPEED_10X = 5;
    private static final String TAG_SPEED_PRESET = "GoeticSpeedPreset";

    private static final String TAG_EFFECTS_ENABLED = "GoeticEffectsEnabled";

    /**
     * Only INTERACTION_CLASSIC survives sanitizing; any other byte becomes INTERACTION_MODERN.
     */
    public static final byte INTERACTION_MODERN = 0;
    public static final byte INTERACTION_CLASSIC = 1;

    public static byte sanitizeInteractionMode(byte mode) {
        return mode == INTERACTION_CLASSIC ? INTERACTION_CLASSIC : INTERACTION_MODERN;
    }

    private static final String TAG_INTERACTION_MODE = "GoeticInteractionMode";

    private static final String TAG_CREATE_POS1 = "GoeticCreatePos1";
    private static final String TAG_CREATE_CAPTURE_ID = "GoeticCreateCaptureId";
    private static final String TAG_CREATE_CAPTURE_ALL_ENTITIES = "GoeticCreateCaptureAllEntities";

    /**
     * A single static value shared by every caller and never saved on a stack.
     */
    private static boolean echoWheelOpen = false;

    // ── Blueprint Action ──

    public static byte getBlueprintAction(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_BLUEPRINT_ACTION))
            return staff.m_41783_().m_128445_(TAG_BLUEPRINT_ACTION);
        return ACTION_PREVIEW;
    }

    public static void setBlueprintAction(ItemStack staff, byte action) {
        staff.m_41784_().m_128344_(TAG_BLUEPRINT_ACTION, action);
    }

    public static void resetBlueprintAction(ItemStack staff) {
        staff.m_41784_().m_128344_(TAG_BLUEPRINT_ACTION, ACTION_PREVIEW);
    }

    // ── Placement Preset ──
    //
    // Always returns FRONT_MIDDLE; the preset is no longer configurable.

    public static byte getPlacementPreset(ItemStack staff) {
        return PRESET_FRONT_MIDDLE;
    }

    /**
     * The preset argument is ignored; FRONT_MIDDLE is always written.
     */
    public static void setPlacementPreset(ItemStack staff, byte preset) {
        staff.m_41784_().m_128344_(TAG_PLACEMENT_PRESET, PRESET_FRONT_MIDDLE);
    }

    @Deprecated
    public static byte nextPreset(ItemStack staff) {
        // Pins to FRONT_MIDDLE.
        setPlacementPreset(staff, PRESET_FRONT_MIDDLE);
        return PRESET_FRONT_MIDDLE;
    }

    // ── Speed Preset ──

    public static byte getSpeedPreset(ItemStack staff) {
        // Unlike getInteractionMode, the stored byte is not range-checked here. StaffPreferences
        // sanitizes it when seeding.
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_SPEED_PRESET))
            return staff.m_41783_().m_128445_(TAG_SPEED_PRESET);
        return SPEED_1X;
    }

    /**
     * Returns the processInterval tick count between motion steps.
     */
    public static int getProcessInterval(byte speedPreset) {
        // Used together with getSpeedMultiplier, the effective rate is multiplier divided by
        // interval. For example, 0.5X gives 1.0/2 = 0.5, 1.5X gives 3.0/2 = 1.5, and 3X gives
        // 3.0/1 = 3. An unknown preset behaves like 1X.
        return switch (speedPreset) {
            case SPEED_0_5X -> 2; // every 2 ticks
            case SPEED_1X -> 1;   // every tick
            case SPEED_1_5X -> 2; // every 2 ticks
            case SPEED_3X -> 1;   // every tick
            case SPEED_6X -> 1;   // every tick
            case SPEED_10X -> 1;  // every tick
            default -> 1;
        };
    }

    public static float getSpeedMultiplier(byte speedPreset) {
        return switch (speedPreset) {
            case SPEED_0_5X -> 1.0f;
            case SPEED_1X -> 1.0f;
            case SPEED_1_5X -> 3.0f;
            case SPEED_3X -> 3.0f;
            case SPEED_6X -> 6.0f;
            case SPEED_10X -> 10.0f;
            default -> 1.0f;
        };
    }

    // ── Block Replace Check ──

    public static byte getBlockReplaceCheck(ItemStack staff) {
        // Not range-checked. StaffPreferences maps anything outside 0..3 to BLOCK_CHECK_DISABLED
        // when seeding.
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_BLOCK_REPLACE_CHECK))
            return staff.m_41783_().m_128445_(TAG_BLOCK_REPLACE_CHECK);
        return BLOCK_CHECK_DISABLED;
    }

    // ── Effects Enabled ──

    /** Defaults to true. */
    public static boolean getEffectsEnabled(ItemStack staff) {
        // True only when the key is absent; a stored false stays false.
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_EFFECTS_ENABLED))
            return staff.m_41783_().m_128471_(TAG_EFFECTS_ENABLED);
        return true;
    }

    // ── Interaction Mode ──

    /** Defaults to MODERN. */
    public static byte getInteractionMode(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_INTERACTION_MODE))
            return sanitizeInteractionMode(staff.m_41783_().m_128445_(TAG_INTERACTION_MODE));
        return INTERACTION_MODERN;
    }

    // ── Create Pos1 ──

    @Nullable
    public static BlockPos getCreatePos1(ItemStack staff) {
        // Null until a first corner is set, or after clearCreatePos1.
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_CREATE_POS1))
            return NbtUtils.m_129239_(staff.m_41783_().m_128469_(TAG_CREATE_POS1));
        return null;
    }

    public static void setCreatePos1(ItemStack staff, BlockPos pos) {
        staff.m_41784_().m_128365_(TAG_CREATE_POS1, NbtUtils.m_129224_(pos));
    }

    public static void clearCreatePos1(ItemStack staff) {
        // A stack with no tag is left without one; no compound is created just to remove a key.
        if (staff.m_41783_() != null) staff.m_41783_().m_128473_(TAG_CREATE_POS1);
    }

    public static boolean hasCreatePos1(ItemStack staff) {
        return staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_CREATE_POS1);
    }

    // ── Create Capture ID ──
    //
    // The staff remembers the id of the capture the player last made.

    public static void setCreateCaptureId(ItemStack staff, String captureId) {
        staff.m_41784_().m_128359_(TAG_CREATE_CAPTURE_ID, captureId);
    }

    /** Whether the last Create operation captured all entities. */
    public static void setCreateCaptureAllEntities(ItemStack staff, boolean v) {
        staff.m_41784_().m_128379_(TAG_CREATE_CAPTURE_ALL_ENTITIES, v);
    }

    public static boolean getCreateCaptureAllEntities(ItemStack staff) {
        // A stack with no tag reads as false.
        return staff.m_41783_() != null && staff.m_41783_().m_128471_(TAG_CREATE_CAPTURE_ALL_ENTITIES);
    }

    @Nullable
    public static String getCreateCaptureId(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_CREATE_CAPTURE_ID))
            return staff.m_41783_().m_128461_(TAG_CREATE_CAPTURE_ID);
        return null;
    }

    public static void clearCreateCaptureId(ItemStack staff) {
        // Both capture keys are removed together, so a capture-all flag never outlives its capture
        // id.
        if (staff.m_41783_() != null) {
            staff.m_41783_().m_128473_(TAG_CREATE_CAPTURE_ID);
            staff.m_41783_().m_128473_(TAG_CREATE_CAPTURE_ALL_ENTITIES);
        }
    }

    // ── Player-scoped: Echo Wheel Open ──

    public static boolean isEchoWheelOpen() {
        return echoWheelOpen;
    }

    public static void setEchoWheelOpen(boolean v) {
        echoWheelOpen = v;
    }
}
