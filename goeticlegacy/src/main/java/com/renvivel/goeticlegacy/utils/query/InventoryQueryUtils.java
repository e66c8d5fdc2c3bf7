/*
 * Answers whether an item, given as a registry id or as an Item, sits in chosen parts of a
 * player's or entity's storage, and lists the ids found there. Each check skips stacks whose
 * m_41619_ is true, turns each remaining stack into an id with RegistryUtils.getId and compares
 * ResourceLocations, so stack count and stack data play no part. Item overloads convert the Item
 * once through BuiltInRegistries.f_257033_.m_7981_ and then hand off to the id version. The
 * combined queries hasItem and getItemIds chain the per-region helpers. Book-bag lookups depend on
 * EnigmaticAddonsHelper.isLoaded, and night-cube lookups read the first NightCubeItem found in the
 * Curios slots.
 */
package com.renvivel.goeticlegacy.utils.query;

import com.renvivel.goeticlegacy.common.item.curios.NightCubeItem;
import com.renvivel.goeticlegacy.common.nightcube.handler.NightCubeItemHandler;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsBookBagHelper;
import com.renvivel.goeticlegacy.utils.enigmaticaddons.EnigmaticAddonsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public class InventoryQueryUtils {
    public static boolean hasItemInHotbar(Player player, ResourceLocation targetId) {
        // Reads indices 0–8 of the player's m_150109_ container. hasItemInMainInventory reads
        // 9–35, so together the two cover indices 0–35.
        for (int i = 0; i < 9; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            // Stacks whose m_41619_ is true are skipped before the id lookup, and the first match
            // returns at once, so at most nine slots are read.
            if (!stack.m_41619_() && RegistryUtils.getId(stack).equals(targetId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasItemInHotbar(Player player, Item targetItem) {
        // Turns the Item into its registry id and lets the id overload do the scan; every Item
        // overload below follows this same pattern.
        return hasItemInHotbar(player, BuiltInRegistries.f_257033_.m_7981_(targetItem));
    }

    public static boolean hasItemInMainInventory(Player player, ResourceLocation targetId) {
        // Starts at 9 so the hotbar range is left out. A match in slot 3 makes hasItemInHotbar
        // true but leaves this method false.
        for (int i = 9; i < 36; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && RegistryUtils.getId(stack).equals(targetId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasItemInMainInventory(Player player, Item targetItem) {
        return hasItemInMainInventory(player, BuiltInRegistries.f_257033_.m_7981_(targetItem));
    }

    public static boolean hasItemInEnderChest(Player player, ResourceLocation targetId) {
        // The loop bound comes from m_6643_ rather than a fixed count, so the scan follows the
        // container's own size.
        PlayerEnderChestContainer enderChest = player.m_36327_();
        for (int i = 0; i < enderChest.m_6643_(); i++) {
            ItemStack stack = enderChest.m_8020_(i);
            if (!stack.m_41619_() && RegistryUtils.getId(stack).equals(targetId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasItemInEnderChest(Player player, Item targetItem) {
        return hasItemInEnderChest(player, BuiltInRegistries.f_257033_.m_7981_(targetItem));
    }

    public static boolean hasItemInArmor(LivingEntity entity, ResourceLocation targetId) {
        // Iterates whatever m_6168_ yields, so this also works for LivingEntity instances that are
        // not players.
        for (ItemStack stack : entity.m_6168_()) {
            if (!stack.m_41619_() && RegistryUtils.getId(stack).equals(targetId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasItemInArmor(LivingEntity entity, Item targetItem) {
        return hasItemInArmor(entity, BuiltInRegistries.f_257033_.m_7981_(targetItem));
    }

    public static boolean hasItemInCurios(LivingEntity entity, ResourceLocation targetId) {
        // resolve() turns the capability into an Optional. An entity with no Curios inventory
        // gives an empty Optional, and the method then returns false instead of failing.
        Optional<ICuriosItemHandler> curiosOptional = CuriosApi.getCuriosInventory(entity).resolve();

        if (curiosOptional.isEmpty()) {
            return false;
        }

        // Visits each Curios slot group in the map's iteration order and each slot inside it. The
        // first matching stack ends the whole search.
        for (Map.Entry<String, ICurioStacksHandler> entry : curiosOptional.get().getCurios().entrySet()) {
            IDynamicStackHandler stacks = entry.getValue().getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                if (!stack.m_41619_() && RegistryUtils.getId(stack).equals(targetId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasItemInCurios(LivingEntity entity, Item targetItem) {
        return hasItemInCurios(entity, BuiltInRegistries.f_257033_.m_7981_(targetItem));
    }

    /**
     * Checks the enabled regions in a fixed order (hotbar, main inventory, ender chest, armor,
     * Curios, book bag, night cube) and returns on the first hit, so later regions are not read.
     * With every flag false it returns false.
     */
    public static boolean hasItem(Player player, boolean includeHotbar, boolean includeMainInventory,
                                  boolean includeEnderChest, boolean includeArmor, boolean includeCurios, boolean includeBookBag, boolean includeNightCube, ResourceLocation targetId) {
        if (includeHotbar && hasItemInHotbar(player, targetId)) {
            return true;
        }
        if (includeMainInventory && hasItemInMainInventory(player, targetId)) {
            return true;
        }
        if (includeEnderChest && hasItemInEnderChest(player, targetId)) {
            return true;
        }
        if (includeArmor && hasItemInArmor(player, targetId)) {
            return true;
        }
        if (includeCurios && hasItemInCurios(player, targetId)) {
            return true;
        }
        // This is false whenever Enigmatic Addons is not loaded or the player is null, as
        // hasItemInBookBag decides.
        if (includeBookBag && hasItemInBookBag(player, targetId)) {
            return true;
        }
        if (includeNightCube && hasItemInNightCube(player, targetId)) {
            return true;
        }
        return false;
    }

    public static boolean hasItem(Player player, boolean includeHotbar, boolean includeMainInventory,
                                  boolean includeEnderChest, boolean includeArmor, boolean includeCurios, boolean includeBookBag, boolean includeNightCube, Item targetItem) {
        return hasItem(player, includeHotbar, includeMainInventory, includeEnderChest, includeArmor, includeCurios, includeBookBag, includeNightCube, BuiltInRegistries.f_257033_.m_7981_(targetItem));
    }

    /**
     * A Player is passed to the full overload with book bag and night cube turned off. For any
     * other entity the hotbar, main-inventory and ender-chest flags are ignored. Armor and Curios
     * follow their flags, and both hands are always checked.
     */
    public static boolean hasItem(LivingEntity entity, boolean includeHotbar, boolean includeMainInventory,
                                  boolean includeEnderChest, boolean includeArmor, boolean includeCurios, ResourceLocation targetId) {
        if (entity instanceof Player player) {
            return hasItem(player, includeHotbar, includeMainInventory,
                    includeEnderChest, includeArmor, includeCurios, false, false, targetId);
        }

        if (includeArmor && hasItemInArmor(entity, targetId)) {
            return true;
        }
        if (includeCurios && hasItemInCurios(entity, targetId)) {
            return true;
        }
        // No flag guards the hand checks. With every flag false, a non-player holding the item
        // still returns true.
        Optional<ResourceLocation> main = getMainHandItemId(entity);
        if (main.isPresent() && main.get().equals(targetId)) {
            return true;
        }
        Optional<ResourceLocation> off = getOffHandItemId(entity);
        return off.isPresent() && off.get().equals(targetId);
    }

    public static boolean hasItem(LivingEntity entity, boolean includeHotbar, boolean includeMainInventory,
                                  boolean includeEnderChest, boolean includeArmor, boolean includeCurios, Item targetItem) {
        return hasItem(entity, includeHotbar, includeMainInventory, includeEnderChest, includeArmor, includeCurios, BuiltInRegistries.f_257033_.m_7981_(targetItem));
    }

    /**
     * Collects the matching stacks themselves, not their ids, from slots 0–35 and then from the
     * book bag. They go into a HashSet, so the result has no order.
     */
    public static Set<ItemStack> collectItemsFromInventoryAndBookBag(Player player, Predicate<ItemStack> matcher) {
        Set<ItemStack> result = new HashSet<>();
        // Vanilla inventory (slots 0-35)
        for (int i = 0; i < 36; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            // The matcher only sees stacks whose m_41619_ is false, so it never has to handle an
            // empty slot.
            if (!stack.m_41619_() && matcher.test(stack)) {
                result.add(stack);
            }
        }
        // Book Bag items (if Enigmatic Addons is loaded)
        if (EnigmaticAddonsHelper.isLoaded()) {
            // The book-bag helper runs only inside this check, so it is never called when the mod
            // is absent.
            result.addAll(EnigmaticAddonsBookBagHelper.collectItems(player, matcher));
        }
        return result;
    }

    public static boolean hasItemInInventory(Player player, ResourceLocation targetId) {
        // Short-circuits: the main inventory is scanned only when the hotbar has no match.
        return hasItemInHotbar(player, targetId) || hasItemInMainInventory(player, targetId);
    }

    public static boolean hasItemInInventory(Player player, Item targetItem) {
        return hasItemInInventory(player, BuiltInRegistries.f_257033_.m_7981_(targetItem));
    }

    /**
     * Checks main hand, off hand, armor and then Curios, returning at the first match. Unlike the
     * entity hasItem overload, no flag can switch off armor or Curios here.
     */
    public static boolean hasItemEquipped(LivingEntity entity, ResourceLocation targetId) {
        Optional<ResourceLocation> main = getMainHandItemId(entity);
        if (main.isPresent() && main.get().equals(targetId)) {
            return true;
        }
        Optional<ResourceLocation> off = getOffHandItemId(entity);
        if (off.isPresent() && off.get().equals(targetId)) {
            return true;
        }
        return hasItemInArmor(entity, targetId) || hasItemInCurios(entity, targetId);
    }

    public static boolean hasItemEquipped(LivingEntity entity, Item targetItem) {
        return hasItemEquipped(entity, BuiltInRegistries.f_257033_.m_7981_(targetItem));
    }

    /**
     * Turns on all seven regions of the Player hasItem overload, including the ender chest, book
     * bag and night cube.
     */
    public static boolean hasItemAnywhere(Player player, ResourceLocation targetId) {
        return hasItem(player, true, true, true, true, true, true, true, targetId);
    }

    /**
     * Searches only the hotbar, main inventory and book bag, in that order. The ender chest,
     * armor, Curios and night cube are not searched.
     */
    public static boolean hasBook(Player player, ResourceLocation targetId) {
        if (hasItemInHotbar(player, targetId)) {
            return true;
        }
        if (hasItemInMainInventory(player, targetId)) {
            return true;
        }
        if (hasItemInBookBag(player, targetId)) {
            return true;
        }
        return false;
    }

    public static boolean hasBook(Player player, Item targetItem) {
        return hasBook(player, BuiltInRegistries.f_257033_.m_7981_(targetItem));
    }

    public static boolean hasItemAnywhere(Player player, Item targetItem) {
        return hasItemAnywhere(player, BuiltInRegistries.f_257033_.m_7981_(targetItem));
    }

    // ===== ItemID 版本方法 =====

    public static List<ResourceLocation> getHotbarItemIds(Player player) {
        // Adds one id per slot whose m_41619_ is false, in slot order. An id appears more than
        // once when several slots hold the same item, and an empty hotbar gives an empty list.
        List<ResourceLocation> items = new ArrayList<>();
        for (int i = 0; i < 9; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                items.add(RegistryUtils.getId(stack));
            }
        }
        return items;
    }

    public static List<ResourceLocation> getMainInventoryItemIds(Player player) {
        List<ResourceLocation> items = new ArrayList<>();
        // Uses the same 9–35 range as hasItemInMainInventory, so the hotbar slots never appear
        // here.
        for (int i = 9; i < 36; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_()) {
                items.add(RegistryUtils.getId(stack));
            }
        }
        return items;
    }

    public static List<ResourceLocation> getEnderChestItemIds(Player player) {
        List<ResourceLocation> items = new ArrayList<>();
        PlayerEnderChestContainer enderChest = player.m_36327_();
        for (int i = 0; i < enderChest.m_6643_(); i++) {
            ItemStack stack = enderChest.m_8020_(i);
            if (!stack.m_41619_()) {
                items.add(RegistryUtils.getId(stack));
            }
        }
        return items;
    }

    public static List<ResourceLocation> getArmorItemIds(LivingEntity entity) {
        List<ResourceLocation> items = new ArrayList<>();
        // Keeps m_6168_'s iteration order, and an entity with nothing in those slots gives an
        // empty list.
        for (ItemStack stack : entity.m_6168_()) {
            if (!stack.m_41619_()) {
                items.add(RegistryUtils.getId(stack));
            }
        }
        return items;
    }

    public static Optional<ResourceLocation> getMainHandItemId(LivingEntity entity) {
        ItemStack stack = entity.m_21205_();
        // An empty Optional stands for an m_41619_ stack, so callers can tell an empty hand apart
        // from an actual item id.
        return stack.m_41619_() ? Optional.empty() : Optional.of(RegistryUtils.getId(stack));
    }

    public static Optional<ResourceLocation> getOffHandItemId(LivingEntity entity) {
        ItemStack stack = entity.m_21206_();
        return stack.m_41619_() ? Optional.empty() : Optional.of(RegistryUtils.getId(stack));
    }

    /**
     * Gathers ids from every slot of every Curios group, duplicates included. The list is empty
     * when the entity has no Curios inventory.
     */
    public static List<ResourceLocation> getCurioItemIds(LivingEntity entity) {
        List<ResourceLocation> items = new ArrayList<>();
        // 使用 Optional 安全获取 Curios 库存，避免 NPE
        Optional<ICuriosItemHandler> curiosOptional = CuriosApi.getCuriosInventory(entity).resolve();

        if (curiosOptional.isEmpty()) {
            return items;
        }

        ICuriosItemHandler curiosInventory = curiosOptional.get();

        for (Map.Entry<String, ICurioStacksHandler> entry : curiosInventory.getCurios().entrySet()) {
            ICurioStacksHandler handler = entry.getValue();
            IDynamicStackHandler stackHandler = handler.getStacks();
            for (int i = 0; i < stackHandler.getSlots(); i++) {
                ItemStack stack = stackHandler.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    items.add(RegistryUtils.getId(stack));
                }
            }
        }
        return items;
    }

    public static List<ResourceLocation> getAllEquippedItemIds(LivingEntity entity) {
        Set<ResourceLocation> set = new HashSet<>();
        // The ids are merged through a HashSet, so each appears once and the list order is not
        // defined. For example, the same item in both hands plus one armor piece gives two
        // entries, not three.
        getMainHandItemId(entity).ifPresent(set::add);
        getOffHandItemId(entity).ifPresent(set::add);
        set.addAll(getArmorItemIds(entity));
        set.addAll(getCurioItemIds(entity));
        return new ArrayList<>(set);
    }

    /**
     * Returns the union of the enabled regions' ids, with duplicates removed through a HashSet, so
     * counts and slot order are lost. With every flag false the result is an empty list.
     */
    public static List<ResourceLocation> getItemIds(Player player, boolean includeHotbar, boolean includeMainInventory,
                                                    boolean includeEnderChest, boolean includeArmor, boolean includeCurios, boolean includeBookBag, boolean includeNightCube) {
        Set<ResourceLocation> set = new HashSet<>();
        if (includeHotbar) set.addAll(getHotbarItemIds(player));
        if (includeMainInventory) set.addAll(getMainInventoryItemIds(player));
        if (includeEnderChest) set.addAll(getEnderChestItemIds(player));
        if (includeArmor) set.addAll(getArmorItemIds(player));
        if (includeCurios) set.addAll(getCurioItemIds(player));

        // Book-bag ids are added only when Enigmatic Addons is loaded; otherwise this adds
        // nothing.
        if (includeBookBag) set.addAll(getAllBookBagItemIds(player));

        if (includeNightCube) set.addAll(getNightCubeItemIds(player));
        return new ArrayList<>(set);
    }

    public static List<ResourceLocation> getAllBookBagItemIds(Player player) {
        List<ResourceLocation> ids = new ArrayList<>();
        // A null player gets an empty list and never reaches the mod check or the helper.
        if (player == null) return ids;

        if (EnigmaticAddonsHelper.isLoaded()) {
            // When the mod is not loaded the list stays empty, so callers never need their own
            // isLoaded check.
            ids.addAll(EnigmaticAddonsBookBagHelper.getAllItemIds(player));
        }
        return ids;
    }

    public static boolean hasItemInBookBag(Player player, ResourceLocation targetId) {
        if (player == null) return false;

        if (EnigmaticAddonsHelper.isLoaded()) {
            // The null check above runs first, so the helper never receives a null player.
            return EnigmaticAddonsBookBagHelper.hasItem(player, targetId);
        }
        return false;
    }

    public static boolean hasItemInBookBag(Player player, Item targetItem) {
        return hasItemInBookBag(player, BuiltInRegistries.f_257033_.m_7981_(targetItem));
    }

    public static List<ResourceLocation> getNightCubeItemIds(Player player) {
        List<ResourceLocation> ids = new ArrayList<>();
        // Only the first NightCubeItem found in the Curios slots is read. Any further cubes are
        // ignored.
        if (player == null) return ids;

        // 查找装备在饰品栏的守梦宝珠
        ItemStack nightCubeStack = findEquippedNightCube(player);
        // findEquippedNightCube returns ItemStack.f_41583_ when no cube is found, and this
        // m_41619_ test is what catches that case.
        if (nightCubeStack.m_41619_()) return ids;

        // 从守梦宝珠获取内部物品处理器
        NightCubeItemHandler handler = NightCubeItem.getHandler(nightCubeStack);
        // A null handler is handled like an empty cube: the list is returned with nothing in it.
        if (handler == null) return ids;

        // 遍历内部物品处理器中的所有物品
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.m_41619_()) {
                ids.add(RegistryUtils.getId(stack));
            }
        }
        return ids;
    }

    /**
     * Follows the same lookup steps as getNightCubeItemIds but stops at the first slot whose id
     * equals targetId.
     */
    public static boolean hasItemInNightCube(Player player, ResourceLocation targetId) {
        if (player == null) return false;

        ItemStack nightCubeStack = findEquippedNightCube(player);
        if (nightCubeStack.m_41619_()) return false;

        NightCubeItemHandler handler = NightCubeItem.getHandler(nightCubeStack);
        if (handler == null) return false;

        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.m_41619_() && RegistryUtils.getId(stack).equals(targetId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first Curios stack whose item is a NightCubeItem, walking the groups in map
     * order. It returns ItemStack.f_41583_ both when nothing matches and when there is no Curios
     * inventory, so callers test m_41619_ rather than null.
     */
    private static ItemStack findEquippedNightCube(Player player) {
        Optional<ICuriosItemHandler> curiosInventory = CuriosApi.getCuriosInventory(player).resolve();
        if (curiosInventory.isEmpty()) return ItemStack.f_41583_;

        ICuriosItemHandler inventory = curiosInventory.get();
        for (Map.Entry<String, ICurioStacksHandler> entry : inventory.getCurios().entrySet()) {
            ICurioStacksHandler handler = entry.getValue();
            IDynamicStackHandler stacks = handler.getStacks();
            for (int i = 0; i < stacks.getSlots(); i++) {
                ItemStack stack = stacks.getStackInSlot(i);
                // Matches by item type with instanceof, not by id, so subclasses of NightCubeItem
                // also count as a cube.
                if (!stack.m_41619_() && stack.m_41720_() instanceof NightCubeItem) {
                    return stack;
                }
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * A Player is passed to the full overload with book bag and night cube off. For other entities
     * only armor and Curios follow their flags, both hands are always added, and the hotbar,
     * main-inventory and ender-chest flags have no effect.
     */
    public static List<ResourceLocation> getItemIds(LivingEntity entity, boolean includeHotbar, boolean includeMainInventory,
                                                    boolean includeEnderChest, boolean includeArmor, boolean includeCurios) {
        if (entity instanceof Player player) {
            return getItemIds(player, includeHotbar, includeMainInventory, includeEnderChest, includeArmor, includeCurios, false, false);
        }
        Set<ResourceLocation> set = new HashSet<>();
        if (includeArmor) set.addAll(getArmorItemIds(entity));
        if (includeCurios) set.addAll(getCurioItemIds(entity));
        getMainHandItemId(entity).ifPresent(set::add);
        getOffHandItemId(entity).ifPresent(set::add);
        return new ArrayList<>(set);
    }

    private static ItemStack findFirstMatchingStack(Player player, Predicate<ItemStack> matcher) {
        // Walks the f_35974_ list of the player's m_150109_ in order and returns the first stack
        // that passes matcher. It returns ItemStack.f_41583_ when none passes.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && matcher.test(stack)) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    private static List<ResourceLocation> getItemIdsFromItemHandler(ItemStack containerStack) {
        List<ResourceLocation> ids = new ArrayList<>();
        // Reads the container stack's Forge ITEM_HANDLER capability. If the stack has no such
        // capability the lambda never runs and the list comes back empty.
        containerStack.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent((IItemHandler handler) -> {
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack inner = handler.getStackInSlot(i);
                if (!inner.m_41619_()) {
                    ids.add(RegistryUtils.getId(inner));
                }
            }
        });
        return ids;
    }
}
