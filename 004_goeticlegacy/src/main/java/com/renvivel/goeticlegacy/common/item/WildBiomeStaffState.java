/*
 * Static helpers that keep the wild biome staff's mode, conversion radius and charge target in the
 * stack's CompoundTag, plus lookups from mode and area-preset bytes to translation keys. Each
 * reader falls back to a default when the tag or key is absent: record mode, radius 8, or a null
 * target. This lets callers query any stack, even one that was never written to. storeChargeTarget
 * writes the charge target as three int keys, getChargeTarget reads them back as a BlockPos, and
 * clearChargeTarget removes them. The class holds no state of its own.
 */
package com.renvivel.goeticlegacy.common.item;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * 万兽祭仗的NBT持久化管理工具类。
 * 管理模式、变换范围、蓄力目标坐标等数据的读写。
 */
public class WildBiomeStaffState {

    // ====== 模式常量 ======

    /** NBT键：当前模式 */
    private static final String TAG_MODE = "WildBiomeMode";

    /** 模式：记录坐标 */
    public static final byte MODE_RECORD = 0;

    /** 模式：预览范围 */
    public static final byte MODE_PREVIEW = 1;

    /** 模式：执行群系变换 */
    public static final byte MODE_CONVERT = 2;

    // ====== 变换范围参数 ======

    /** NBT键：变换范围半径 */
    private static final String TAG_RANGE_RADIUS = "ConversionRadius";

    /** 默认变换范围半径 */
    public static final int DEFAULT_RADIUS = 8;

    /** 最小变换范围半径 */
    public static final int MIN_RADIUS = 4;

    /** 最大变换范围半径 */
    public static final int MAX_RADIUS = 16;

    // ====== 变换范围预设类型 ======

    /** 范围预设：自定义 */
    public static final byte AREA_CUSTOM = 0;

    /** 范围预设：1区块 */
    public static final byte AREA_CHUNK_1 = 1;

    /** 范围预设：3区块 */
    public static final byte AREA_CHUNK_3 = 2;

    // ====== NBT键常量 ======

    /** 蓄力目标X坐标 */
    private static final String TAG_CHARGE_X = "ChargeTargetX";

    /** 蓄力目标Y坐标 */
    private static final String TAG_CHARGE_Y = "ChargeTargetY";

    /** 蓄力目标Z坐标 */
    private static final String TAG_CHARGE_Z = "ChargeTargetZ";

    // ====== 模式 ======

    /**
     * 获取当前模式。
     */
    public static byte getMode(ItemStack staff) {
        // The tag may be null on a fresh stack, so it is checked before the key lookup.
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_MODE)) {
            return staff.m_41783_().m_128445_(TAG_MODE);
        }
        // A stack with no stored mode reads as record mode (0).
        return MODE_RECORD;
    }

    /**
     * 获取变换范围半径。
     */
    public static int getConversionRadius(ItemStack staff) {
        if (staff.m_41783_() != null && staff.m_41783_().m_128441_(TAG_RANGE_RADIUS)) {
            // The stored value is returned as is, so a radius outside MIN_RADIUS..MAX_RADIUS comes
            // back unchanged.
            return staff.m_41783_().m_128451_(TAG_RANGE_RADIUS);
        }
        return DEFAULT_RADIUS;
    }

    /**
     * 记录蓄力目标坐标到NBT。
     */
    public static void storeChargeTarget(ItemStack staff, BlockPos pos) {
        // m_41784_ yields a tag that is then written to, so storing works even on a stack with no
        // prior data.
        CompoundTag tag = staff.m_41784_();
        tag.m_128405_(TAG_CHARGE_X, pos.m_123341_());
        tag.m_128405_(TAG_CHARGE_Y, pos.m_123342_());
        tag.m_128405_(TAG_CHARGE_Z, pos.m_123343_());
    }

    /**
     * 从NBT读取蓄力目标坐标。
     * @return 目标坐标，未记录则返回null
     */
    @Nullable
    public static BlockPos getChargeTarget(ItemStack staff) {
        CompoundTag tag = staff.m_41783_();
        // Only the X key is tested, because storeChargeTarget always writes all three keys
        // together.
        if (tag == null || !tag.m_128441_(TAG_CHARGE_X)) {
            return null;
        }
        // Storing (10, 64, -3) writes ChargeTargetX=10, ChargeTargetY=64 and ChargeTargetZ=-3, and
        // this rebuilds the same BlockPos.
        return new BlockPos(
                tag.m_128451_(TAG_CHARGE_X),
                tag.m_128451_(TAG_CHARGE_Y),
                tag.m_128451_(TAG_CHARGE_Z)
        );
    }

    /**
     * 清除蓄力目标坐标记录。
     */
    public static void clearChargeTarget(ItemStack staff) {
        CompoundTag tag = staff.m_41783_();
        // A stack without a tag has nothing to remove, so it is left without a tag rather than
        // being given an empty one.
        if (tag != null) {
            tag.m_128473_(TAG_CHARGE_X);
            tag.m_128473_(TAG_CHARGE_Y);
            tag.m_128473_(TAG_CHARGE_Z);
        }
    }

    /**
     * 获取模式对应的翻译键。
     */
    public static String getModeTranslationKey(byte mode) {
        return switch (mode) {
            case MODE_RECORD -> "gui.goeticlegacy.wild_biome.mode_record";
            case MODE_PREVIEW -> "gui.goeticlegacy.wild_biome.mode_preview";
            case MODE_CONVERT -> "gui.goeticlegacy.wild_biome.mode_convert";
            // Any byte other than 0, 1 or 2 maps to the unknown-mode key instead of failing.
            default -> "gui.goeticlegacy.wild_biome.mode_unknown";
        };
    }

    /**
     * 获取范围预设对应的翻译键。
     */
    public static String getAreaTranslationKey(byte area) {
        return switch (area) {
            case AREA_CHUNK_1 -> "gui.goeticlegacy.wild_biome.area_chunk_1";
            case AREA_CHUNK_3 -> "gui.goeticlegacy.wild_biome.area_chunk_3";
            // AREA_CUSTOM and any unrecognised value share the custom key; AREA_CHUNK_3 has value
            // 2 but names the three-chunk preset.
            default -> "gui.goeticlegacy.wild_biome.area_custom";
        };
    }
}
