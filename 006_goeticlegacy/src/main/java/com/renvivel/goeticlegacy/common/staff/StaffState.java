/*
 * Reads and writes the staff's per-stack settings in its NBT tag: the blueprint action, the
 * placement preset, the first corner of a create selection and a capture id. Each getter checks
 * that the tag and key exist, and otherwise returns a default (preview or corner) or null. Setters
 * write straight into the tag. The echo wheel flag is a static field rather than NBT, so it
 * belongs to no stack and is not saved with one.
 */
package com.renvivel.goeticlegacy.common.staff;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.item.ItemStack;

public class StaffState {
    // ===== Blueprint Action =====

    private static final String TAG_BLUEPRINT_ACTION = "GoeticBlueprintAction";

    /**
     * These are stored as raw bytes, so these exact values are what packets carry and what the
     * getter returns.
     */
    public static final byte ACTION_PREVIEW = 0;
    public static final byte ACTION_PLACE = 1;
    public static final byte ACTION_RETRACT = 2;
    public static final byte ACTION_CREATE = 3;

    /**
     * A stack with no tag, or a tag without the action key, reads as preview.
     */
    public static byte getBlueprintAction(ItemStack stack) {
        if (stack.m_41783_() != null && stack.m_41783_().m_128441_(TAG_BLUEPRINT_ACTION)) {
            return stack.m_41783_().m_128445_(TAG_BLUEPRINT_ACTION);
        }
        return ACTION_PREVIEW;
    }

    public static void setBlueprintAction(ItemStack stack, byte action) {
        stack.m_41784_().m_128344_(TAG_BLUEPRINT_ACTION, action);
    }

    public static void resetBlueprintAction(ItemStack stack) {
        stack.m_41784_().m_128344_(TAG_BLUEPRINT_ACTION, ACTION_PREVIEW);
    }

    // ===== Placement Preset =====

    private static final String TAG_PLACEMENT_PRESET = "GoeticPlacementPreset";

    public static final byte PRESET_CORNER = 0;
    public static final byte PRESET_FRONT_MIDDLE = 1;
    public static final byte PRESET_CENTER = 2;

    /**
     * A missing tag or key reads as the corner preset.
     */
    public static byte getPlacementPreset(ItemStack stack) {
        if (stack.m_41783_() != null && stack.m_41783_().m_128441_(TAG_PLACEMENT_PRESET)) {
            return stack.m_41783_().m_128445_(TAG_PLACEMENT_PRESET);
        }
        return PRESET_CORNER;
    }

    public static void setPlacementPreset(ItemStack stack, byte preset) {
        stack.m_41784_().m_128344_(TAG_PLACEMENT_PRESET, preset);
    }

    /** Cycle to next preset and return the new value. */
    public static byte nextPreset(ItemStack stack) {
        byte current = getPlacementPreset(stack);
        // Wraps over the three presets: 0 becomes 1, 1 becomes 2, and 2 gives (2+1)%3 = 0.
        byte next = (byte) ((current + 1) % 3);
        setPlacementPreset(stack, next);
        return next;
    }

    // ===== Echo Wheel Overlay =====

    private static boolean echoWheelOpen = false;

    /**
     * This flag is shared by every caller in the running game and is not tied to any stack.
     */
    public static boolean isEchoWheelOpen() { return echoWheelOpen; }
    public static void setEchoWheelOpen(boolean open) { echoWheelOpen = open; }

    // ===== Create Pos1 (staff NBT) =====

    private static final String TAG_CREATE_POS1 = "GoeticCreatePos1";

    @Nullable
    public static BlockPos getCreatePos1(ItemStack stack) {
        if (stack.m_41783_() != null && stack.m_41783_().m_128441_(TAG_CREATE_POS1)) {
            // The position is stored as a compound tag and converted back here. Null means no
            // first corner has been picked.
            return NbtUtils.m_129239_(stack.m_41783_().m_128469_(TAG_CREATE_POS1));
        }
        return null;
    }

    public static void setCreatePos1(ItemStack stack, BlockPos pos) {
        stack.m_41784_().m_128365_(TAG_CREATE_POS1, NbtUtils.m_129224_(pos));
    }

    public static void clearCreatePos1(ItemStack stack) {
        // With no tag there is nothing to remove, so the call does nothing.
        if (stack.m_41783_() != null) {
            stack.m_41783_().m_128473_(TAG_CREATE_POS1);
        }
    }

    public static boolean hasCreatePos1(ItemStack stack) {
        return stack.m_41783_() != null && stack.m_41783_().m_128441_(TAG_CREATE_POS1);
    }

    // ===== Create Capture Id =====
    private static final String TAG_CREATE_CAPTURE_ID = "GoeticCreateCaptureId";

    public static void setCreateCaptureId(ItemStack stack, String captureId) {
        stack.m_41784_().m_128359_(TAG_CREATE_CAPTURE_ID, captureId);
    }

    /**
     * Returns null, not an empty string, when no capture id was stored.
     */
    @Nullable
    public static String getCreateCaptureId(ItemStack stack) {
        if (stack.m_41783_() != null && stack.m_41783_().m_128441_(TAG_CREATE_CAPTURE_ID)) {
            return stack.m_41783_().m_128461_(TAG_CREATE_CAPTURE_ID);
        }
        return null;
    }

    public static void clearCreateCaptureId(ItemStack stack) {
        if (stack.m_41783_() != null) {
            stack.m_41783_().m_128473_(TAG_CREATE_CAPTURE_ID);
        }
    }
}
