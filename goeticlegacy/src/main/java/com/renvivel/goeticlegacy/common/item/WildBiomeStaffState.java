/*
 * Static helpers that keep a staff's mode, conversion radius and charge target position in the
 * stack's tag, plus translation keys for modes and area presets. When the tag or key is missing,
 * readers return a default or null and create no tag. Setters write into the stack's tag directly.
 */
package com.renvivel.goeticlegacy.common.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public class WildBiomeStaffState {
    private static final String TAG_MODE = "WildBiomeMode";
    /**
     * Mode bytes stored under WildBiomeMode. A stack with no stored mode reads as MODE_RECORD.
     */
    public static final byte MODE_RECORD = 0;
    public static final byte MODE_PREVIEW = 1;
    public static final byte MODE_CONVERT = 2;

    private static final String TAG_RANGE_RADIUS = "ConversionRadius";
    /**
     * Default radius and clamp bounds. The conversion width is twice the radius.
     */
    public static final int DEFAULT_RADIUS = 8;
    public static final int MIN_RADIUS = 4;
    public static final int MAX_RADIUS = 16;

    // ====== 变换范围预设类型 ======

    /** 范围预设：自定义 */
    public static final byte AREA_CUSTOM = 0;

    /** 范围预设：1区块 */
    public static final byte AREA_CHUNK_1 = 1;

    /** 范围预设：3区块 */
    public static final byte AREA_CHUNK_3 = 2;

    private static final String TAG_CHARGE_X = "ChargeTargetX";
    private static final String TAG_CHARGE_Y = "ChargeTargetY";
    private static final String TAG_CHARGE_Z = "ChargeTargetZ";

    public static byte getMode(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_MODE)) {
            return staff.m_41783_().m_128445_(TAG_MODE);
        }
        return MODE_RECORD;
    }

    public static void setMode(ItemStack staff, byte mode) {
        staff.m_41784_().m_128344_(TAG_MODE, mode);
    }

    public static int getConversionRadius(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_RANGE_RADIUS)) {
            return staff.m_41783_().m_128451_(TAG_RANGE_RADIUS);
        }
        return DEFAULT_RADIUS;
    }

    public static void setConversionRadius(ItemStack staff, int radius) {
        // Out-of-range values are clamped, e.g. 20 stores 16 and 2 stores 4.
        int clamped = Math.max(MIN_RADIUS, Math.min(MAX_RADIUS, radius));
        staff.m_41784_().m_128405_(TAG_RANGE_RADIUS, clamped);
    }

    public static int cycleRadius(ItemStack staff) {
        int current = getConversionRadius(staff);
        // Steps from 8 to 12 to 16 and back to 8. Any other stored radius, such as 4 or 10,
        // restarts at 8.
        int next = switch (current) {
            case 8 -> 12;
            case 12 -> 16;
            default -> 8;
        };
        setConversionRadius(staff, next);
        return next;
    }

    public static int getConversionWidth(ItemStack staff) {
        // The full side length across the centre, e.g. radius 12 gives 24.
        return getConversionRadius(staff) * 2;
    }

    public static void storeChargeTarget(ItemStack staff, BlockPos pos) {
        CompoundTag tag = staff.m_41784_();
        tag.m_128405_(TAG_CHARGE_X, pos.m_123341_());
        tag.m_128405_(TAG_CHARGE_Y, pos.m_123342_());
        tag.m_128405_(TAG_CHARGE_Z, pos.m_123343_());
    }

    @Nullable
    public static BlockPos getChargeTarget(ItemStack staff) {
        CompoundTag tag = staff.m_41783_();
        // The X key alone stands for the whole target, because storeChargeTarget and
        // clearChargeTarget always write or remove all three keys together.
        if (tag != null && tag.m_128441_(TAG_CHARGE_X)) {
            return new BlockPos(tag.m_128451_(TAG_CHARGE_X), tag.m_128451_(TAG_CHARGE_Y), tag.m_128451_(TAG_CHARGE_Z));
        }
        return null;
    }

    public static void clearChargeTarget(ItemStack staff) {
        CompoundTag tag = staff.m_41783_();
        // With no tag there is nothing to remove, so no tag is created.
        if (tag != null) {
            tag.m_128473_(TAG_CHARGE_X);
            tag.m_128473_(TAG_CHARGE_Y);
            tag.m_128473_(TAG_CHARGE_Z);
        }
    }

    public static String getModeTranslationKey(byte mode) {
        // Unknown mode bytes get the mode_unknown key rather than failing.
        return switch (mode) {
            case MODE_RECORD -> "gui.goeticlegacy.wild_biome.mode_record";
            case MODE_PREVIEW -> "gui.goeticlegacy.wild_biome.mode_preview";
            case MODE_CONVERT -> "gui.goeticlegacy.wild_biome.mode_convert";
            default -> "gui.goeticlegacy.wild_biome.mode_unknown";
        };
    }

    /**
     * 获取范围预设对应的翻译键。
     */
    public static String getAreaTranslationKey(byte area) {
        // AREA_CUSTOM and every unlisted byte share the custom key.
        return switch (area) {
            case AREA_CHUNK_1 -> "gui.goeticlegacy.wild_biome.area_chunk_1";
            case AREA_CHUNK_3 -> "gui.goeticlegacy.wild_biome.area_chunk_3";
            default -> "gui.goeticlegacy.wild_biome.area_custom";
        };
    }
}
