/*
 * Looks up items worn in an entity's Curios slots. Every public query first resolves the entity's
 * Curios inventory and returns false or a new empty list when there is none. It then walks each
 * slot type and each stack in it. The two has-checks scan every slot type and stop at the first
 * stack whose registry ID equals a fixed ID. The list getters keep only one or two slot
 * identifiers and collect stacks from those, so each call hands back a fresh list the caller can
 * change without touching the inventory.
 */
package com.renvivel.goeticlegacy.utils.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * 饰品检查辅助类。
 */
public class CuriosHelper {

    /**
     * Matched on namespace and path together, so an item named ascension_halo under any other
     * namespace does not count.
     */
    private static final ResourceLocation ASCENSION_HALO_ID =
            ResourceLocation.fromNamespaceAndPath("goety_revelation", "ascension_halo");

    private static final ResourceLocation NIGHT_CUBE_ID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "night_cube");

    // 皇冠/巫师帽物品标签（来自 Goety mod）
    public static final TagKey<Item> CROWNS_TAG =
            TagKey.m_203882_(Registries.f_256913_, ResourceLocation.fromNamespaceAndPath("goety", "crowns"));
    /**
     * Both tags are tested with an OR in getEquippedCrowns, so a stack carrying both tags is still
     * listed only once.
     */
    public static final TagKey<Item> WITCH_HAT_TAG =
            TagKey.m_203882_(Registries.f_256913_, ResourceLocation.fromNamespaceAndPath("goety", "witches_hat"));

    /**
     * 检查实体是否佩戴耀神光环。
     *
     * @param entity 要检查的实体
     * @return 如果佩戴耀神光环返回true，否则false
     */
    public static boolean hasHalo(LivingEntity entity) {
        return hasCurioItem(entity, ASCENSION_HALO_ID);
    }

    /**
     * 检查实体是否佩戴暗影立方。
     *
     * @param entity 要检查的实体
     * @return 如果佩戴暗影立方返回true，否则false
     */
    public static boolean hasNightCube(LivingEntity entity) {
        // Goes through hasCurioItem, which searches every slot type, so a night cube counts in
        // whatever slot it sits.
        return hasCurioItem(entity, NIGHT_CUBE_ID);
    }

    /**
     * 获取实体佩戴的所有长袍饰品。
     *
     * @param entity 要检查的实体
     * @return 长袍列表
     */
    public static List<ItemStack> getEquippedRobes(LivingEntity entity) {
        // Robes come from both the body and back slot types, and RobeUtils.isRobe alone decides
        // what counts; no separate m_41619_ test is made here.
        List<ItemStack> robes = new ArrayList<>();
        Optional<ICuriosItemHandler> curiosOptional =
                CuriosApi.getCuriosInventory(entity).resolve();
        // An entity without a Curios inventory yields the empty list rather than null.
        if (curiosOptional.isEmpty()) return robes;
        ICuriosItemHandler curios = curiosOptional.get();

        // 使用 getCurios() 遍历所有 slot 类型，只取 body 与 back
        for (Map.Entry<String, ICurioStacksHandler> entry : curios.getCurios().entrySet()) {
            String slot = entry.getKey();
            // Any other slot type is skipped, so a robe worn in, for example, a charm slot is not
            // returned.
            if (!slot.equals("body") && !slot.equals("back")) continue;
            IDynamicStackHandler stacks = entry.getValue().getStacks();
            // Index runs from 0 to getSlots() - 1, so a slot type with zero slots adds nothing.
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (RobeUtils.isRobe(stack)) {
                    robes.add(stack);
                }
            }
        }
        return robes;
    }

    /**
     * 获取实体佩戴的所有皇冠/巫师帽饰品。
     *
     * @param entity 要检查的实体
     * @return 皇冠/巫师帽列表
     */
    public static List<ItemStack> getEquippedCrowns(LivingEntity entity) {
        List<ItemStack> list = new ArrayList<>();
        Optional<ICuriosItemHandler> curiosOptional =
                CuriosApi.getCuriosInventory(entity).resolve();
        if (curiosOptional.isEmpty()) return list;
        ICuriosItemHandler curios = curiosOptional.get();

        for (Map.Entry<String, ICurioStacksHandler> entry : curios.getCurios().entrySet()) {
            // Only the head slot type is searched, so a crown-tagged stack worn elsewhere is
            // ignored.
            if (!entry.getKey().equals("head")) continue;
            IDynamicStackHandler stacks = entry.getValue().getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                // Stacks for which m_41619_ returns true are dropped before either tag is tested.
                if (!stack.m_41619_() && (stack.m_204117_(CROWNS_TAG) || stack.m_204117_(WITCH_HAT_TAG))) {
                    list.add(stack);
                }
            }
        }
        return list;
    }

    /**
     * 获取实体佩戴的所有戒指饰品。
     *
     * @param entity 要检查的实体
     * @return 戒指列表
     */
    public static List<ItemStack> getEquippedRings(LivingEntity entity) {
        List<ItemStack> rings = new ArrayList<>();
        Optional<ICuriosItemHandler> curiosOptional =
                CuriosApi.getCuriosInventory(entity).resolve();
        if (curiosOptional.isEmpty()) return rings;
        ICuriosItemHandler curios = curiosOptional.get();

        for (Map.Entry<String, ICurioStacksHandler> entry : curios.getCurios().entrySet()) {
            // Unlike robes and crowns, rings get no item filter: every stack in a ring slot that
            // passes the m_41619_ test is returned.
            if (!entry.getKey().equals("ring")) continue;
            IDynamicStackHandler stacks = entry.getValue().getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.m_41619_()) rings.add(stack);
            }
        }
        return rings;
    }

    /**
     * 获取实体佩戴的所有吊坠饰品。
     *
     * @param entity 要检查的实体
     * @return 吊坠列表
     */
    public static List<ItemStack> getEquippedAmulets(LivingEntity entity) {
        List<ItemStack> amulets = new ArrayList<>();
        Optional<ICuriosItemHandler> curiosOptional =
                CuriosApi.getCuriosInventory(entity).resolve();
        if (curiosOptional.isEmpty()) return amulets;
        ICuriosItemHandler curios = curiosOptional.get();

        for (Map.Entry<String, ICurioStacksHandler> entry : curios.getCurios().entrySet()) {
            // Amulets are read from the slot type whose identifier is charm; as with rings, no
            // item filter is applied.
            if (!entry.getKey().equals("charm")) continue;
            IDynamicStackHandler stacks = entry.getValue().getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.m_41619_()) amulets.add(stack);
            }
        }
        return amulets;
    }

    /**
     * 获取实体佩戴的所有 spellstone 槽位饰品。
     *
     * @param entity 要检查的实体
     * @return spellstone 列表
     */
    public static List<ItemStack> getEquippedSpellstones(LivingEntity entity) {
        List<ItemStack> spellstones = new ArrayList<>();
        Optional<ICuriosItemHandler> curiosOptional =
                CuriosApi.getCuriosInventory(entity).resolve();
        if (curiosOptional.isEmpty()) return spellstones;
        ICuriosItemHandler curios = curiosOptional.get();

        for (Map.Entry<String, ICurioStacksHandler> entry : curios.getCurios().entrySet()) {
            // Spellstones are gathered the same way, from the slot type named spellstone only.
            if (!entry.getKey().equals("spellstone")) continue;
            IDynamicStackHandler stacks = entry.getValue().getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.m_41619_()) spellstones.add(stack);
            }
        }
        return spellstones;
    }

    /**
     * 通用方法：检查实体是否佩戴指定物品。
     *
     * @param entity 要检查的实体
     * @param itemIdToFind 要查找的物品ID
     * @return 如果佩戴指定物品返回true，否则false
     */
    private static boolean hasCurioItem(LivingEntity entity, ResourceLocation itemIdToFind) {
        Optional<ICuriosItemHandler> curiosInventory =
                CuriosApi.getCuriosInventory(entity).resolve();
        if (curiosInventory.isEmpty()) return false;
        // orElseThrow cannot throw here because the isEmpty check has just returned for that case.
        ICuriosItemHandler inventory = curiosInventory.orElseThrow();

        // Unlike the list getters, no slot type is filtered out, and the loops return true on the
        // first matching stack without scanning the rest.
        for (Map.Entry<String, ICurioStacksHandler> entry : inventory.getCurios().entrySet()) {
            String slotId = entry.getKey();
            ICurioStacksHandler slotHandler = entry.getValue();
            IDynamicStackHandler stackHandler = slotHandler.getStacks();

            for (int i = 0; i < stackHandler.getSlots(); i++) {
                ItemStack stack = stackHandler.getStackInSlot(i);
                if (!stack.m_41619_() && isCurioItem(stack, itemIdToFind)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 检查饰品物品的ID是否匹配。
     *
     * @param stack 物品堆栈
     * @param targetId 要匹配的ID
     * @return 如果ID匹配返回true，否则false
     */
    private static boolean isCurioItem(ItemStack stack, ResourceLocation targetId) {
        // The stack's item is looked up in the item registry to get its ID, which is compared in
        // full. For example, a targetId of goeticlegacy:night_cube matches only that exact ID and
        // not an item with the same path under another namespace.
        ResourceLocation itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
        // 按完整 ID（命名空间 + 路径）比较
        boolean matched = targetId.equals(itemId);
        return matched;
    }
}
