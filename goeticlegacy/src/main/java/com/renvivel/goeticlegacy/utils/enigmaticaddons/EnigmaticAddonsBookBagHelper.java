/*
 * Reads the contents of Enigmatic Addons' Antique Bag, exposed as a player capability, but only
 * while the bag item sits in the player's inventory or ender chest. getAllItems gathers every
 * non-empty slot, and the id, match and filter helpers are built on that list. findFirst walks the
 * slots itself and stops at the first match.
 */
package com.renvivel.goeticlegacy.utils.enigmaticaddons;

import auviotre.enigmatic.addon.contents.items.AntiqueBag;
import auviotre.enigmatic.addon.contents.objects.bookbag.AntiqueBagCapability;
import auviotre.enigmatic.addon.contents.objects.bookbag.IAntiqueBagHandler;
import auviotre.enigmatic.addon.registries.EnigmaticAddonItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;

public class EnigmaticAddonsBookBagHelper {
    public static List<ItemStack> getAllItems(Player player) {
        // A null player or no bag anywhere returns an empty immutable list; a found bag returns a
        // new mutable list.
        if (player == null || !hasActiveBag(player)) {
            return List.of();
        }
        LazyOptional<IAntiqueBagHandler> capability = player.getCapability(AntiqueBagCapability.INVENTORY);
        if (!capability.isPresent()) {
            return List.of();
        }
        // This cannot throw, since presence was checked just above.
        IAntiqueBagHandler bagHandler = capability.orElseThrow(() -> new IllegalStateException("Capability missing"));
        IItemHandler inventory = bagHandler.getInventory();
        if (inventory == null) {
            return List.of();
        }
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.isEmpty()) {
                items.add(stack);
            }
        }
        return items;
    }

    public static ItemStack findFirst(Player player, Predicate<ItemStack> matcher) {
        if (player == null || !hasActiveBag(player)) {
            return ItemStack.EMPTY;
        }
        LazyOptional<IAntiqueBagHandler> capability = player.getCapability(AntiqueBagCapability.INVENTORY);
        if (!capability.isPresent()) {
            return ItemStack.EMPTY;
        }
        IAntiqueBagHandler bagHandler = capability.orElseThrow(() -> new IllegalStateException("Capability missing"));
        IItemHandlerModifiable inventory = bagHandler.getInventory();
        if (inventory == null) {
            return ItemStack.EMPTY;
        }
        // Slots are tested in index order and empty stacks never reach the matcher, so the lowest
        // matching slot wins; no match gives ItemStack.EMPTY.
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.isEmpty() && matcher.test(stack)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    // The bag counts as active when it is carried in the inventory or stored in the ender chest.
    private static boolean hasActiveBag(Player player) {
        AntiqueBag bag = EnigmaticAddonItems.ANTIQUE_BAG;
        // Scans every slot that the player inventory reports through getContainerSize before
        // falling back to the ender chest.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(bag)) {
                return true;
            }
        }
        return player.getEnderChestInventory().hasAnyOf(Set.of(bag));
    }

    public static List<ResourceLocation> getAllItemIds(Player player) {
        List<ItemStack> items = getAllItems(player);
        List<ResourceLocation> ids = new ArrayList<>();
        for (ItemStack stack : items) {
            // One id per stack, in slot order, so two stacks of the same item give that id twice.
            ids.add(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
        return ids;
    }

    public static boolean hasItem(Player player, Predicate<ItemStack> matcher) {
        return getAllItems(player).stream().anyMatch(matcher);
    }

    /**
     * Compares registry ids, so any stack of the target item matches, whatever its count or NBT.
     */
    public static boolean hasItem(Player player, ResourceLocation targetId) {
        return getAllItems(player).stream()
                .anyMatch(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(targetId));
    }

    /**
     * Stream.toList returns an unmodifiable list that keeps the bag's slot order.
     */
    public static List<ItemStack> collectItems(Player player, Predicate<ItemStack> matcher) {
        return getAllItems(player).stream()
                .filter(matcher)
                .toList();
    }

}
