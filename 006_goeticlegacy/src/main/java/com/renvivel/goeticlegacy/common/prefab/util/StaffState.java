package com.renvivel.goeticlegacy.common.prefab.util;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;

/**
 * Reads and writes staff settings in the item stack's NBT tag. Getters return a default when the
 * tag or key is absent; setters create the tag if needed.
 */
public class StaffState {
    private static final String TAG_BLUEPRINT_ACTION = "GoeticBlueprintAction";
    public static final byte ACTION_PREVIEW = 0;
    public static final byte ACTION_PLACE = 1;
    public static final byte ACTION_RETRACT = 2;
    public static final byte ACTION_CREATE = 3;
    public static final byte ACTION_COPY = 4;
    /** NBT tag key for placement preset (byte). */
    private static final String TAG_PLACEMENT_PRESET = "GoeticPlacementPreset";
    public static final byte PRESET_CORNER = 0;
    public static final byte PRESET_FRONT_MIDDLE = 1;
    public static final byte PRESET_CENTER = 2;
    /** NBT tag key for block-replace check mode (byte). */
    private static final String TAG_BLOCK_REPLACE_CHECK = "GoeticBlockReplaceCheck";
    public static final byte BLOCK_CHECK_DISABLED = 0;
    public static final byte BLOCK_CHECK_ENABLED = 1;
    public static final byte BLOCK_CHECK_CLEAR = 2;
    public static final byte BLOCK_CHECK_CLEAR_INTERIOR = 3;
    /** NBT tag key for speed preset (byte). */
    private static final String TAG_SPEED_PRESET = "GoeticSpeedPreset";
    public static final byte SPEED_0_5X = 0;
    public static final byte SPEED_1X = 1;
    public static final byte SPEED_1_5X = 2;
    public static final byte SPEED_3X = 3;
    public static final byte SPEED_6X = 4;
    /** 10x speed. Last in cycle. */
    public static final byte SPEED_10X = 5;
    /** NBT tag key for effects enabled (boolean). */
    private static final String TAG_EFFECTS_ENABLED = "GoeticEffectsEnabled";
    /** NBT tag key for staff interaction model (byte). */
    private static final String TAG_INTERACTION_MODE = "GoeticInteractionMode";
    public static final byte INTERACTION_MODERN = 0;
    public static final byte INTERACTION_CLASSIC = 1;

    /**
     * Client-side flag for whether the echo wheel screen is open.
     */
    private static boolean echoWheelOpen = false;

    /** NBT tag key for create mode: first selected corner. */
    private static final String TAG_CREATE_POS1 = "GoeticCreatePos1";
    /** NBT tag key for create mode: capture request ID. */
    private static final String TAG_CREATE_CAPTURE_ID = "GoeticCreateCaptureId";

    // ── Action ────────────────────────────────────────────────────────────

    public static byte getBlueprintAction(ItemStack staff) {
        // A missing tag or key reads as preview.
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_BLUEPRINT_ACTION)) {
            return staff.m_41783_().m_128445_(TAG_BLUEPRINT_ACTION);
        }
        return ACTION_PREVIEW;
    }

    public static void setBlueprintAction(ItemStack staff, byte action) {
        staff.m_41784_().m_128344_(TAG_BLUEPRINT_ACTION, action);
    }

    public static void resetBlueprintAction(ItemStack staff) {
        staff.m_41784_().m_128344_(TAG_BLUEPRINT_ACTION, ACTION_PREVIEW);
    }

    // ── Preset ────────────────────────────────────────────────────────────

    public static byte getPlacementPreset(ItemStack staff) {
        // Always returns front-middle, whatever is stored on the stack.
        return PRESET_FRONT_MIDDLE;
    }

    public static void setPlacementPreset(ItemStack staff, byte preset) {
        // Writes front-middle no matter which preset is passed in.
        staff.m_41784_().m_128344_(TAG_PLACEMENT_PRESET, PRESET_FRONT_MIDDLE);
    }

    /**
     * Legacy entry point; always sets and returns the front-middle preset.
     */
    @Deprecated
    public static byte nextPreset(ItemStack staff) {
        setPlacementPreset(staff, PRESET_FRONT_MIDDLE);
        return PRESET_FRONT_MIDDLE;
    }

    // ── Speed ─────────────────────────────────────────────────────────────

    public static byte getSpeedPreset(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_SPEED_PRESET)) {
            return staff.m_41783_().m_128445_(TAG_SPEED_PRESET);
        }
        // A staff without a stored speed runs at 1x.
        return SPEED_1X;
    }

    public static void setSpeedPreset(ItemStack staff, byte preset) {
        staff.m_41784_().m_128344_(TAG_SPEED_PRESET, preset);
    }

    public static byte nextSpeedPreset(ItemStack staff) {
        byte current = getSpeedPreset(staff);
        // Cycles through the six speed presets and wraps from 10x (5) back to 0.5x (0). Any new
        // preset must be counted here.
        byte next = (byte) ((current + 1) % 6);
        setSpeedPreset(staff, next);
        return next;
    }

    /**
     * Returns how many ticks to wait between processing each block.
     * 1x/3x/6x/10x = 1 tick, 0.5x/1.5x = 2 ticks (slower).
     */
    public static int getProcessInterval(ItemStack staff) {
        return getProcessInterval(getSpeedPreset(staff));
    }

    /**
     * Preset values outside the known ones fall to the default interval of 1 tick.
     */
    public static int getProcessInterval(byte preset) {
        // Both halves must be read together: blocks per tick is the multiplier divided by the
        // interval, e.g. 1.5x does 3 blocks every 2 ticks.
        switch (preset) {
            case SPEED_0_5X:
            case SPEED_1_5X:
                return 2;
            default:
                return 1;
        }
    }

    /**
     * Returns the number of blocks processed per interval for a speed preset.
     * 0.5x/1.5x use interval=2, so 1 and 3 blocks per interval give an
     * effective 0.5/1.5 blocks per tick.
     */
    public static float getSpeedMultiplier(ItemStack staff) {
        return getSpeedMultiplier(getSpeedPreset(staff));
    }

    /**
     * Values outside the known presets fall back to 1 block per interval.
     */
    public static float getSpeedMultiplier(byte preset) {
        switch (preset) {
            case SPEED_0_5X: return 1.0f;
            case SPEED_1X: return 1.0f;
            case SPEED_1_5X: return 3.0f;
            case SPEED_3X: return 3.0f;
            case SPEED_6X: return 6.0f;
            case SPEED_10X: return 10.0f;
            default: return 1.0f;
        }
    }

    // ── Block-Replace Check Mode ─────────────────────────────────────────────

    /** Returns the block-replace check mode (0=disabled, 1=enabled). Defaults to disabled if the tag is absent. */
    public static byte getBlockReplaceCheck(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_BLOCK_REPLACE_CHECK)) {
            return staff.m_41783_().m_128445_(TAG_BLOCK_REPLACE_CHECK);
        }
        return BLOCK_CHECK_DISABLED;
    }

    /** Sets the block-replace check mode. */
    public static void setBlockReplaceCheck(ItemStack staff, byte val) {
        staff.m_41784_().m_128344_(TAG_BLOCK_REPLACE_CHECK, val);
    }

    /** Toggles between 0 (disabled) and 1 (enabled). Returns the new value. */
    public static byte toggleBlockReplaceCheck(ItemStack staff) {
        byte current = getBlockReplaceCheck(staff);
        // Any value other than disabled toggles to disabled, so the clear modes (2 and 3) can only
        // be set directly, never reached by toggling.
        byte next = (current == BLOCK_CHECK_DISABLED) ? BLOCK_CHECK_ENABLED : BLOCK_CHECK_DISABLED;
        setBlockReplaceCheck(staff, next);
        return next;
    }

    // ── Effects Enabled ───────────────────────────────────────────────────

    /** Returns whether visual/particle effects are enabled for this staff. Defaults to true. */
    public static boolean getEffectsEnabled(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_EFFECTS_ENABLED)) {
            return staff.m_41783_().m_128471_(TAG_EFFECTS_ENABLED);
        }
        return true;
    }

    /** Sets whether visual/particle effects are enabled. */
    public static void setEffectsEnabled(ItemStack staff, boolean enabled) {
        staff.m_41784_().m_128379_(TAG_EFFECTS_ENABLED, enabled);
    }

    /** Toggles effects and returns the new value. */
    public static boolean toggleEffectsEnabled(ItemStack staff) {
        boolean next = !getEffectsEnabled(staff);
        setEffectsEnabled(staff, next);
        return next;
    }

    // ── Interaction Model ────────────────────────────────────────────────────

    public static byte getInteractionMode(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_INTERACTION_MODE)) {
            // A stored value that is not classic is read as modern.
            return sanitizeInteractionMode(staff.m_41783_().m_128445_(TAG_INTERACTION_MODE));
        }
        return INTERACTION_MODERN;
    }

    public static void setInteractionMode(ItemStack staff, byte mode) {
        staff.m_41784_().m_128344_(TAG_INTERACTION_MODE, sanitizeInteractionMode(mode));
    }

    public static byte toggleInteractionMode(ItemStack staff) {
        byte next = getInteractionMode(staff) == INTERACTION_CLASSIC
            ? INTERACTION_MODERN
            : INTERACTION_CLASSIC;
        setInteractionMode(staff, next);
        return next;
    }

    public static boolean usesModernInteraction(ItemStack staff) {
        return getInteractionMode(staff) == INTERACTION_MODERN;
    }

    public static byte sanitizeInteractionMode(byte mode) {
        // Anything other than classic, including unknown bytes, maps to modern, so only 0 or 1 is
        // ever stored or returned.
        return mode == INTERACTION_CLASSIC ? INTERACTION_CLASSIC : INTERACTION_MODERN;
    }

    // ── Create Mode: Position NBT Helpers ────────────────────────────────

    /** Returns pos1 for create mode, or null if not set. */
    @Nullable
    public static BlockPos getCreatePos1(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_CREATE_POS1)) {
            return NbtUtils.m_129239_(staff.m_41783_().m_128469_(TAG_CREATE_POS1));
        }
        return null;
    }

    /** Sets pos1 for create mode. */
    public static void setCreatePos1(ItemStack staff, BlockPos pos) {
        staff.m_41784_().m_128365_(TAG_CREATE_POS1, NbtUtils.m_129224_(pos));
    }

    /** Clears create mode pos1. */
    public static void clearCreatePos1(ItemStack staff) {
        if (staff.m_41783_() != null) {
            // Checks the tag without creating it, so clearing an untouched stack adds no NBT.
            staff.m_41783_().m_128473_(TAG_CREATE_POS1);
        }
    }

    /** Returns true if pos1 is set for create mode. */
    public static boolean hasCreatePos1(ItemStack staff) {
        return staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_CREATE_POS1);
    }

    /** Sets the capture ID for the current create session. */
    public static void setCreateCaptureId(ItemStack staff, String captureId) {
        staff.m_41784_().m_128359_(TAG_CREATE_CAPTURE_ID, captureId);
    }

    /** Returns the capture ID, or null if not set. */
    @Nullable
    public static String getCreateCaptureId(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_CREATE_CAPTURE_ID)) {
            // The capture ID is returned as stored; only a missing key gives null.
            return staff.m_41783_().m_128461_(TAG_CREATE_CAPTURE_ID);
        }
        return null;
    }

    /** Clears the capture ID. */
    public static void clearCreateCaptureId(ItemStack staff) {
        if (staff.m_41783_() != null) {
            staff.m_41783_().m_128473_(TAG_CREATE_CAPTURE_ID);
        }
    }

    // ── Echo Wheel Screen State ──────────────────────────────────────────────────

    /**
     * Returns whether the echo wheel screen is currently open on the client.
     */
    public static boolean isEchoWheelOpen() {
        return echoWheelOpen;
    }

    /**
     * Sets whether the echo wheel screen is open.
     */
    public static void setEchoWheelOpen(boolean v) {
        echoWheelOpen = v;
    }
}
