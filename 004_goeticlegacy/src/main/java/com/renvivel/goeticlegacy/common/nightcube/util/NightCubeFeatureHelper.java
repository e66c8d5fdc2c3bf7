package com.renvivel.goeticlegacy.common.nightcube.util;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * 彩蛋物品禁用工具类
 * <p>使用 ItemStack NBT 来持久化每个附加物品项的禁用状态</p>
 *
 * <h3>NBT 格式：</h3>
 * <ul>
 *   <li>{@code GoeticLegacyDisabledFeature} 存储在 ItemStack 的 CompoundTag 根级别</li>
 *   <li>值为 String：
 *     <ul>
 *       <li>{@code "__ALL__"} 表示整个附加物品被禁用（所有子功能都不触发）</li>
 *       <li>其他值表示仅该 feature key 对应的子功能被禁用</li>
 *     </ul>
 *   </li>
 *   <li>不存在该标签表示功能启用</li>
 * </ul>
 *
 * <ul>
 *   <li>{@link #isFeatureDisabled(ItemStack, String)} 检查特定子功能</li>
 *   <li>{@link #toggleDisabled(ItemStack, String)} 循环：启用→禁用指定子功能（无则禁用全部）→禁用全部→启用...</li>
 * </ul>
 */
public class NightCubeFeatureHelper {

    /**
     * This key is written into the item's root tag, so changing it makes stacks saved under the
     * old key read as enabled.
     */
    public static final String DISABLED_FEATURE_TAG = "GoeticLegacyDisabledFeature";
    /** 全局禁用标记值 */
    public static final String ALL_DISABLED = "__ALL__";

    /**
     * 获取当前禁用值
     * @return null 表示启用，"__ALL__" 表示全禁，其他字符串表示特定 feature key
     */
    public static String getDisabledValue(ItemStack contentStack) {
        // An empty stack always reads as enabled, whatever its tag holds.
        if (contentStack.m_41619_()) return null;
        CompoundTag tag = contentStack.m_41783_();
        if (tag != null && tag.m_128441_(DISABLED_FEATURE_TAG)) {
            return tag.m_128461_(DISABLED_FEATURE_TAG);
        }
        return null;
    }

    /**
     * 检查指定子功能是否被禁用
     * @param contentStack 附加物品
     * @param featureKey 子功能标识
     * @return true 表示被禁用（全禁或特定禁）
     */
    public static boolean isFeatureDisabled(ItemStack contentStack, String featureKey) {
        String value = getDisabledValue(contentStack);
        if (value == null) return false;
        if (ALL_DISABLED.equals(value)) return true;
        // A specific key only matches itself, and a null featureKey never matches a specific
        // value.
        return value.equals(featureKey);
    }

    /**
     * 检查附加物品是否被整体禁用
     */
    public static boolean isAllDisabled(ItemStack contentStack) {
        return ALL_DISABLED.equals(getDisabledValue(contentStack));
    }

    /**
     * 按钮循环切换
     * <p>启用 → 禁用指定子功能（为 null 时禁用全部） → 禁用全部 → 启用 → ...</p>
     * @param contentStack 附加物品
     * @param firstFeatureKey 启用状态下首先禁用的子功能key（可为null）
     * @return 切换后的新值（可能是 null/__ALL__/feature_key）
     */
    public static String toggleDisabled(ItemStack contentStack, @Nullable String firstFeatureKey) {
        String current = getDisabledValue(contentStack);
        String next;
        // With firstFeatureKey "x" the cycle is null → "x" → "__ALL__" → null. With a null key it
        // is just null → "__ALL__" → null.
        if (current == null) {
            // 启用 → 禁用指定子功能（如果有）或禁用全部
            next = firstFeatureKey != null ? firstFeatureKey : ALL_DISABLED;
        } else if (!ALL_DISABLED.equals(current)) {
            // 当前是特定功能禁用 → 禁用全部
            next = ALL_DISABLED;
        } else {
            // 全禁 → 启用
            next = null;
        }
        // Written before returning, so the result matches the stored state. The exception is an
        // empty stack, where nothing is written.
        setDisabled(contentStack, next);
        return next;
    }

    /**
     * 设置禁用值
     * <p>传 null 表示启用（清除禁用标记）</p>
     * <p>传 "__ALL__" 表示全禁</p>
     * <p>传 feature key 表示仅禁特定子功能</p>
     */
    public static void setDisabled(ItemStack contentStack, @Nullable String value) {
        if (contentStack.m_41619_()) return;
        CompoundTag tag = contentStack.m_41784_();
        if (value == null) {
            tag.m_128473_(DISABLED_FEATURE_TAG);
            // An enabled item is left with no tag at all rather than an empty one.
            if (tag.m_128456_()) {
                contentStack.m_41751_(null);
            }
        } else {
            // This overwrites any earlier value, so only one feature key can be disabled at a
            // time.
            tag.m_128359_(DISABLED_FEATURE_TAG, value);
        }
    }

    /**
     * 清除禁用标记（快捷方法）
     */
    public static void clearDisabled(ItemStack contentStack) {
        setDisabled(contentStack, null);
    }

    /**
     * 带玩家参数的重载，玩家参数不参与判断
     */
    public static boolean isFeatureDisabled(Player player, ItemStack contentStack, String featureKey) {
        return isFeatureDisabled(contentStack, featureKey);
    }
}
