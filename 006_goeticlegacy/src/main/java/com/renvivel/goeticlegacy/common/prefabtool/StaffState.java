/*
 * Keeps the Void Shaping Staff's settings as tagged values on the staff ItemStack: the blueprint
 * action, the placement preset, the speed preset, the block-replace check mode, and the
 * create-mode first position and capture id. Each getter returns a fixed default when the stack
 * has no tag compound or lacks the key, so reading never writes to the stack. Each cycle method
 * reads the current value, computes the next one, writes it back and returns it. The only state
 * not held on a stack is the echoWheelOpen flag, which is one static value shared by every staff.
 */
package com.renvivel.goeticlegacy.common.prefabtool;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;

/**
 * Shared static state for the Void Shaping Staff.
 * Per-staff state is stored on the staff ItemStack's NBT.
 */
public class StaffState {

    private static final String TAG_BLUEPRINT_ACTION = "GoeticBlueprintAction";
    public static final byte ACTION_PREVIEW = 0;
    public static final byte ACTION_PLACE = 1;
    public static final byte ACTION_RETRACT = 2;
    public static final byte ACTION_CREATE = 3;
    public static final byte ACTION_COPY = 4;

    private static final String TAG_PLACEMENT_PRESET = "GoeticPlacementPreset";
    public static final byte PRESET_CORNER = 0;
    public static final byte PRESET_FRONT_MIDDLE = 1;
    public static final byte PRESET_CENTER = 2;

    private static final String TAG_BLOCK_REPLACE_CHECK = "GoeticBlockReplaceCheck";
    public static final byte BLOCK_CHECK_DISABLED = 0;
    public static final byte BLOCK_CHECK_ENABLED = 1;
    public static final byte BLOCK_CHECK_CLEAR = 2;
    public static final byte BLOCK_CHECK_CLEAR_INTERIOR = 3;

    private static final String TAG_SPEED_PRESET = "GoeticSpeedPreset";
    /**
     * These intervals are the tick counts returned by getProcessInterval; a lower interval means
     * batches are processed more often.
     */
    public static final byte SPEED_0_5X = 0;  // interval 6
    public static final byte SPEED_1X = 1;  // interval 3, default
    public static final byte SPEED_1_5X = 2;  // interval 2
    public static final byte SPEED_3X = 3;  // interval 1

    private static final String TAG_CREATE_POS1 = "GoeticCreatePos1";
    private static final String TAG_CREATE_CAPTURE_ID = "GoeticCreateCaptureId";

    /** True while the Echo Wheel radial menu is open. */
    private static boolean echoWheelOpen = false;

    // ── Blueprint action ──────────────────────────────────────────────────────

    public static byte getBlueprintAction(ItemStack staff) {
        // The key test matters: reading a byte that is not there would yield 0. That happens to
        // equal ACTION_PREVIEW here, but not the speed default SPEED_1X.
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_BLUEPRINT_ACTION)) {
            return staff.m_41783_().m_128445_(TAG_BLUEPRINT_ACTION);
        }
        return ACTION_PREVIEW;
    }

    public static void setBlueprintAction(ItemStack staff, byte action) {
        staff.m_41784_().m_128344_(TAG_BLUEPRINT_ACTION, action);
    }

    public static void resetBlueprintAction(ItemStack staff) {
        // This writes ACTION_PREVIEW explicitly instead of removing the key, so getBlueprintAction
        // gives the same result either way, but the key stays present.
        staff.m_41784_().m_128344_(TAG_BLUEPRINT_ACTION, ACTION_PREVIEW);
    }

    // ── Placement preset ──────────────────────────────────────────────────────

    public static byte getPlacementPreset(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_PLACEMENT_PRESET)) {
            return staff.m_41783_().m_128445_(TAG_PLACEMENT_PRESET);
        }
        return PRESET_CORNER;
    }

    public static void setPlacementPreset(ItemStack staff, byte preset) {
        staff.m_41784_().m_128344_(TAG_PLACEMENT_PRESET, preset);
    }

    /** Cycles corner → front middle → center and returns the new preset index. */
    public static byte nextPreset(ItemStack staff) {
        byte current = getPlacementPreset(staff);
        // Modulo 3 wraps CENTER back to CORNER: 2 becomes 3 % 3 = 0. A stored value out of range,
        // such as 5, becomes 6 % 3 = 0.
        byte next = (byte) ((current + 1) % 3);
        setPlacementPreset(staff, next);
        return next;
    }

    // ── Speed preset ──────────────────────────────────────────────────────────

    public static byte getSpeedPreset(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_SPEED_PRESET)) {
            return staff.m_41783_().m_128445_(TAG_SPEED_PRESET);
        }
        return SPEED_1X;
    }

    public static void setSpeedPreset(ItemStack staff, byte preset) {
        staff.m_41784_().m_128344_(TAG_SPEED_PRESET, preset);
    }

    /** Steps 0.5x → 1x → 1.5x → 3x (wraps) and returns the new preset index. */
    public static byte nextSpeedPreset(ItemStack staff) {
        byte current = getSpeedPreset(staff);
        // Modulo 4 wraps SPEED_3X to SPEED_0_5X: 3 becomes 4 % 4 = 0. This differs from the 3-way
        // wrap used for placement presets.
        byte next = (byte) ((current + 1) % 4);
        setSpeedPreset(staff, next);
        return next;
    }

    /** Returns the number of server ticks to wait between processing batches for the staff's speed preset. */
    public static int getProcessInterval(ItemStack staff) {
        // SPEED_1X has no case of its own and uses the default of 3 ticks, as does any unknown
        // stored byte. For example, SPEED_1_5X waits 2 ticks, so a batch runs every other tick.
        return switch (getSpeedPreset(staff)) {
            case SPEED_0_5X -> 6;
            case SPEED_1_5X -> 2;
            case SPEED_3X -> 1;
            default -> 3; // 1x default
        };
    }

    // ── Block replace check ───────────────────────────────────────────────────

    public static byte getBlockReplaceCheck(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_BLOCK_REPLACE_CHECK)) {
            return staff.m_41783_().m_128445_(TAG_BLOCK_REPLACE_CHECK);
        }
        return BLOCK_CHECK_DISABLED;
    }

    public static void setBlockReplaceCheck(ItemStack staff, byte val) {
        staff.m_41784_().m_128344_(TAG_BLOCK_REPLACE_CHECK, val);
    }

    public static byte toggleBlockReplaceCheck(ItemStack staff) {
        byte current = getBlockReplaceCheck(staff);
        // The cycle order is disabled, enabled, clear, clear interior, then back to disabled. Any
        // out-of-range stored value also resets to disabled.
        byte next = switch (current) {
            case BLOCK_CHECK_DISABLED -> BLOCK_CHECK_ENABLED;
            case BLOCK_CHECK_ENABLED -> BLOCK_CHECK_CLEAR;
            case BLOCK_CHECK_CLEAR -> BLOCK_CHECK_CLEAR_INTERIOR;
            default -> BLOCK_CHECK_DISABLED;
        };
        setBlockReplaceCheck(staff, next);
        return next;
    }

    // ── Create mode ───────────────────────────────────────────────────────────

    @Nullable
    public static net.minecraft.core.BlockPos getCreatePos1(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_CREATE_POS1)) {
            // The position is stored as a nested compound built by NbtUtils in setCreatePos1, so
            // the reader here and that writer must stay paired.
            return NbtUtils.m_129239_(staff.m_41783_().m_128469_(TAG_CREATE_POS1));
        }
        return null;
    }

    public static void setCreatePos1(ItemStack staff, net.minecraft.core.BlockPos pos) {
        staff.m_41784_().m_128365_(TAG_CREATE_POS1, NbtUtils.m_129224_(pos));
    }

    public static void clearCreatePos1(ItemStack staff) {
        // When there is no tag compound the key cannot exist, so nothing is removed and no
        // compound is created.
        if (staff.m_41783_() != null) {
            staff.m_41783_().m_128473_(TAG_CREATE_POS1);
        }
    }

    /**
     * This only tests whether the key is present. It gives the same answer as checking
     * getCreatePos1 for null, without decoding the position.
     */
    public static boolean hasCreatePos1(ItemStack staff) {
        return staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_CREATE_POS1);
    }

    public static void setCreateCaptureId(ItemStack staff, String captureId) {
        staff.m_41784_().m_128359_(TAG_CREATE_CAPTURE_ID, captureId);
    }

    @Nullable
    public static String getCreateCaptureId(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_CREATE_CAPTURE_ID)) {
            // An absent capture id is returned as null rather than an empty string, so callers
            // must null-check before using it.
            return staff.m_41783_().m_128461_(TAG_CREATE_CAPTURE_ID);
        }
        return null;
    }

    public static void clearCreateCaptureId(ItemStack staff) {
        if (staff.m_41783_() != null) {
            staff.m_41783_().m_128473_(TAG_CREATE_CAPTURE_ID);
        }
    }

    // ── Echo Wheel open state ─────────────────────────────────────────────────

    public static boolean isEchoWheelOpen() {
        return echoWheelOpen;
    }

    public static void setEchoWheelOpen(boolean open) {
        // This single static flag applies to all staffs at once; it is not tied to any ItemStack
        // and is not saved with one.
        echoWheelOpen = open;
    }
}
