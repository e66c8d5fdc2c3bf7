/*
 * Handles research scrolls: stacks in the goeticlegacy:research_scrolls tag that carry a
 * substitute id, a pending flag and a reroll count in NBT under the TAG_* keys. buildSubstituteMap
 * collects every NightCube content whose item id does not resolve to a registered item, keyed by
 * ID path and minus blacklisted paths. The random pickers, lookups and counts all read that shared
 * static map, and they act as if no substitutes exist until it is built. createTaggedScroll and
 * getFallbackDisplayStack turn a content entry into a scroll stack named after it.
 */
package com.renvivel.goeticlegacy.utils;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.nightcube.api.INightCubeContent;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeContentHandler;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeTooltip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 研究卷轴核心辅助类
 * <p>
 * 提供研究卷轴的标签管理、替身扫描、随机分配等核心功能。
 */
public class ResearchScrollHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResearchScrollHelper.class);

    /**
     * 研究卷轴物品标签的 TagKey
     */
    public static final TagKey<Item> RESEARCH_SCROLLS_TAG = TagKey.m_203882_(
            Registries.f_256913_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "research_scrolls")
    );

    /** 卷轴的待分配标记标签 */
    public static final String TAG_PENDING = "GoeticLegacySubPending";
    /** 卷轴的替身ID标签 */
    public static final String TAG_SUBSTITUTE = "GoeticLegacySub";
    /** 卷轴的剩余刷新次数标签 */
    public static final String TAG_REROLLS = "GoeticLegacySubRerolls";

    /** 替身映射表缓存：物品ID路径 → 内容条目 */
    private static Map<String, INightCubeContent> substituteMap = null;

    /** 随机数生成器 */
    private static final Random RANDOM = new Random();

    /**
     * 替身黑名单（ID路径列表）
     */
    public static final java.util.Set<String> BLACKLISTED_SUBSTITUTE_IDS = java.util.Set.of(
            "enigmatic_item",
            "sanguinary_handbook"
    );

    /**
     * 检查指定替身ID是否在黑名单中
     *
     * @param subId 替身物品ID路径
     * @return true 如果该替身被列入黑名单
     */
    public static boolean isBlacklisted(String subId) {
        return BLACKLISTED_SUBSTITUTE_IDS.contains(subId);
    }

    /**
     * 构建替身映射表：扫描所有 NightCube 内容，将物品未注册的条目按ID路径映射为替身
     */
    public static void buildSubstituteMap() {
        // A fresh map replaces the old one on each call, so a rebuild drops entries whose items
        // are now registered; before the first call the field is null.
        substituteMap = new HashMap<>();

        for (INightCubeContent content : NightCubeContentHandler.getAllContents()) {
            ResourceLocation itemId = content.getItemId();
            // Content without an item id cannot be keyed and is left out.
            if (itemId == null) {
                continue;
            }

            Item item = ForgeRegistries.ITEMS.getValue(itemId);
            // A null lookup and Items.f_41852_ are both treated as a missing item, so only
            // contents whose item is absent become substitutes.
            if (item == null || item == Items.f_41852_) {
                String subId = itemId.m_135815_();
                // 跳过黑名单中的替身
                if (isBlacklisted(subId)) {
                    LOGGER.debug("ResearchScroll substitute blacklisted (skipped): {}", subId);
                    continue;
                }
                // Keys are paths only, so contents from different namespaces with the same path
                // collide, and the one later in getAllContents order replaces the earlier.
                substituteMap.put(subId, content);
                LOGGER.debug("ResearchScroll substitute available: {}", subId);
            }
        }

        LOGGER.info("ResearchScroll substitute map built with {} entries.", substituteMap.size());
    }

    /**
     * 检查物品是否为研究卷轴
     *
     * @param stack 要检查的物品栈
     * @return 如果物品为研究卷轴返回 true
     */
    public static boolean isResearchScroll(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        return stack.m_204117_(RESEARCH_SCROLLS_TAG);
    }

    /**
     * 获取卷轴当前绑定的替身ID
     *
     * @param stack 研究卷轴物品栈
     * @return 替身ID路径，无绑定时返回 null
     */
    @Nullable
    public static String getSubstituteId(ItemStack stack) {
        if (stack.m_41619_()) {
            return null;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return null;
        }
        // An empty value is reported as null, so callers see a single unbound case.
        String subId = tag.m_128461_(TAG_SUBSTITUTE);
        return subId.isEmpty() ? null : subId;
    }

    /**
     * 检查卷轴是否有待分配标记
     *
     * @param stack 研究卷轴物品栈
     * @return 如果该卷轴有待分配标记返回 true
     */
    public static boolean hasPendingTag(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(TAG_PENDING);
    }

    /**
     * 获取卷轴剩余刷新次数
     *
     * @param stack 研究卷轴物品栈
     * @return 剩余刷新次数
     */
    public static int getRerolls(ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return 0;
        }
        return tag.m_128451_(TAG_REROLLS);
    }

    /**
     * 设置卷轴剩余刷新次数
     *
     * @param stack 研究卷轴物品栈
     * @param rerolls 刷新次数
     */
    public static void setRerolls(ItemStack stack, int rerolls) {
        // No range check: the value is stored exactly as passed.
        stack.m_41784_().m_128405_(TAG_REROLLS, rerolls);
    }

    /**
     * 创建一个带有替身标签的卷轴物品
     *
     * @param item 底层物品
     * @param subId 替身ID路径
     * @param rerolls 刷新次数
     * @return 创建好的卷轴物品栈
     */
    public static ItemStack createTaggedScroll(Item item, String subId, int rerolls) {
        ItemStack stack = new ItemStack(item, 1);
        // The substitute id is written even when the map has no such entry; the custom name below
        // is then simply not set.
        stack.m_41784_().m_128359_(TAG_SUBSTITUTE, subId);
        stack.m_41784_().m_128405_(TAG_REROLLS, rerolls);
        // 设置显示名为替身名称
        INightCubeContent content = getContentBySubstituteId(subId);
        if (content != null) {
            stack.m_41714_(getContentDisplayName(content).m_6881_().m_130948_(Style.f_131099_));
        }
        // 添加附魔光效
        Enchantment unbreaking = ForgeRegistries.ENCHANTMENTS.getValue(
                ResourceLocation.parse("minecraft:unbreaking"));
        // The level 1 enchantment is added only when the lookup returns one; otherwise the scroll
        // is still returned without it.
        if (unbreaking != null) {
            stack.m_41663_(unbreaking, 1);
        }
        // 隐藏附魔 tooltip
        stack.m_41784_().m_128405_("HideFlags", ItemStack.TooltipPart.ENCHANTMENTS.m_41809_());
        return stack;
    }

    // ========== 显示名称 ==========

    /**
     * 获取 NightCube 内容的显示名称（从 appendTooltip 的第一行提取）
     *
     * @param content NightCube 内容条目
     * @return 显示名 Component
     */
    public static Component getContentDisplayName(INightCubeContent content) {
        NightCubeTooltip tooltip = new NightCubeTooltip();
        // The tooltip is built only to be read here, with null and an empty stack as the first two
        // arguments; anything the content writes past the first line of the first entry is
        // discarded.
        content.appendTooltip(null, ItemStack.f_41583_, tooltip);

        // 从第一个 entry 的第一行提取显示名
        if (!tooltip.getEntries().isEmpty()) {
            // The fallback below is used when the tooltip has no entries or its first entry has no
            // lines; it shows the full item id, or "Unknown" when the content has none.
            var lines = tooltip.getEntries().get(0).lines;
            if (!lines.isEmpty()) {
                return lines.get(0);
            }
        }

        // 回退：使用物品 ID
        return Component.m_237113_(content.getItemId() != null ? content.getItemId().toString() : "Unknown");
    }

    // ========== 随机分配 ==========

    /**
     * 随机选择一个替身ID（不指定偏好）
     */
    @Nullable
    public static String getRandomSubstituteId() {
        return getRandomSubstituteId(null);
    }

    /**
     * 分类偏好随机选择一个替身ID
     * <p>
     * 如果指定了偏好槽位类型，有一定概率选择同类型的替身，
     * 否则在所有替身中均匀随机。
     *
     * @param preferred 偏好槽位类型（null 表示不偏好）
     * @return 替身物品ID路径，无可用替身时返回 null
     */
    @Nullable
    public static String getRandomSubstituteId(@Nullable NightCubeTooltip.SlotType preferred) {
        // Returns null both before buildSubstituteMap has run and when it found nothing, so
        // callers cannot tell the two apart.
        if (substituteMap == null || substituteMap.isEmpty()) {
            return null;
        }

        // Keys are copied into a list for indexed random access; HashMap order is unspecified, but
        // each key is equally likely in the uniform branches.
        List<String> allIds = new ArrayList<>(substituteMap.keySet());
        if (preferred == null) {
            return allIds.get(RANDOM.nextInt(allIds.size()));
        }

        // 分类偏好：分离同类别和其他替身
        List<String> preferredIds = new ArrayList<>();
        List<String> otherIds = new ArrayList<>();
        for (String id : allIds) {
            INightCubeContent content = substituteMap.get(id);
            if (content != null && content.getSlotType() == preferred) {
                preferredIds.add(id);
            } else {
                otherIds.add(id);
            }
        }

        if (preferredIds.isEmpty()) {
            // 没有同类型替身，全局随机
            return allIds.get(RANDOM.nextInt(allIds.size()));
        }

        // 偏好概率：指定概率给同类型卷轴
        float weight = Config.SUBSTITUTE_CONFIG.preferenceWeight.get().floatValue();
        // Worked example: weight 0.7 with 2 preferred and 8 other ids gives each preferred id 0.35
        // and each other id 0.0375. Because nextFloat lies in [0, 1), a weight of 0 or below never
        // prefers and 1 or above always does.
        if (RANDOM.nextFloat() < weight) {
            // 选择偏好类型
            return preferredIds.get(RANDOM.nextInt(preferredIds.size()));
        }

        // 选择其他类型（如果没有则回退到偏好类型）
        if (!otherIds.isEmpty()) {
            return otherIds.get(RANDOM.nextInt(otherIds.size()));
        }
        // Reached when every id is of the preferred type and the roll failed, so the result is
        // still a preferred id.
        return preferredIds.get(RANDOM.nextInt(preferredIds.size()));
    }

    /**
     * 根据替身物品ID获取对应的 NightCube 内容条目
     *
     * @param subId 替身物品ID路径
     * @return NightCube 内容，找不到返回 null
     */
    @Nullable
    public static INightCubeContent getContentBySubstituteId(String subId) {
        // Before buildSubstituteMap has run, every id gives null.
        if (substituteMap == null || subId == null) {
            return null;
        }
        return substituteMap.get(subId);
    }

    /**
     * 获取指定替身的研究卷轴显示用 ItemStack
     * <p>
     * 查找研究卷轴标签内的第一个物品，并设置传入替身的显示名称。
     *
     * @param content 研究卷轴追踪的替身内容条目
     * @return 研究卷轴物品栈，找不到时返回空物品栈
     */
    public static ItemStack getFallbackDisplayStack(INightCubeContent content) {
        ResourceLocation itemId = content.getItemId();
        if (itemId == null) {
            return ItemStack.f_41583_;
        }

        // 查找研究卷轴物品
        ItemStack stack = ItemStack.f_41583_;
        // Walks the whole item registry and takes the first item with the research_scrolls tag, so
        // the chosen scroll follows registry iteration order; if no item carries the tag the
        // result is empty.
        for (var entry : ForgeRegistries.ITEMS.getEntries()) {
            if (entry.getValue().m_204114_().m_203656_(RESEARCH_SCROLLS_TAG)) {
                stack = new ItemStack(entry.getValue());
                break;
            }
        }

        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }

        // 设置显示名
        stack.m_41714_(getContentDisplayName(content));

        return stack;
    }

    // ========== 状态查询 ==========

    /**
     * 检查替身映射表中是否有可用替身
     *
     * @return 如果替身映射表非空返回 true
     */
    public static boolean hasSubstitutes() {
        // True only once buildSubstituteMap has run and kept at least one content.
        return substituteMap != null && !substituteMap.isEmpty();
    }

    /**
     * 获取可用替身数量
     *
     * @return 替身数量
     */
    public static int getSubstituteCount() {
        return substituteMap != null ? substituteMap.size() : 0;
    }
}
