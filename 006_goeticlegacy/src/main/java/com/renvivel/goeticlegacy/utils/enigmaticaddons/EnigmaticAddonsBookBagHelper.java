/*
 * Collects the non-empty stacks from a player's antique bag capability and offers lookups over
 * them. getAllItems is the one method that reaches the capability; every other method calls it,
 * then maps the stacks to registry ids, tests them against a predicate or an id, or filters them.
 * A null player, an absent capability or a null inventory gives List.of(), which cannot be
 * modified. A found inventory gives a fresh ArrayList, which may be empty.
 */
package com.renvivel.goeticlegacy.utils.enigmaticaddons;

import auviotre.enigmatic.addon.contents.objects.bookbag.AntiqueBagCapability;
import auviotre.enigmatic.addon.contents.objects.bookbag.IAntiqueBagHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandlerModifiable;

public class EnigmaticAddonsBookBagHelper {

    /**
     * Get all items from the currently worn BookBag.
     * Returns empty list if not worn.
     */
    public static List<ItemStack> getAllItems(Player player) {
        if (player == null)
            return List.of();

        LazyOptional<IAntiqueBagHandler> capability = player.getCapability(AntiqueBagCapability.INVENTORY);

        if (capability.isPresent()) {
            // isPresent was checked just above, so orElseThrow only unwraps the handler here and
            // its exception supplier is not expected to run.
            IAntiqueBagHandler bagHandler = capability.orElseThrow(() -> new IllegalStateException("Capability missing"));

            // Access the Inventory (The Slots)
            IItemHandlerModifiable inventory = bagHandler.getInventory();

            if (inventory != null) {
                List<ItemStack> items = new ArrayList<>();
                // Iterate through all slots, keeping only non-empty stacks
                for (int i = 0; i < inventory.getSlots(); i++) {
                    ItemStack stack = inventory.getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        items.add(stack);
                    }
                }
                return items;
            }
        }

        return List.of();
    }

    /**
     * Maps each stack from getAllItems to its item key in BuiltInRegistries.f_257033_, in slot
     * order. Duplicates are kept, so two stacks of the same item give that id twice.
     */
    public static List<ResourceLocation> getAllItemIds(Player player) {
        List<ItemStack> items = getAllItems(player);
        List<ResourceLocation> ids = new ArrayList<>();

        for (ItemStack stack : items) {
            ids.add(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
        }

        return ids;

    }

    /**
     * Check if BookBag contains at least one item matching the predicate.
     */
    public static boolean hasItem(Player player, Predicate<ItemStack> matcher) {

        return getAllItems(player).stream().anyMatch(matcher);

    }

    /**
     * Stops at the first stack whose item key equals targetId. An empty bag, or no bag at all,
     * gives false.
     */
    public static boolean hasItem(Player player, ResourceLocation targetId) {

        return getAllItems(player).stream().anyMatch(stack -> {
            ResourceLocation stackId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            return stackId.equals(targetId);
        });

    }

    /**
     * Collect all items matching the predicate from BookBag.
     */
    public static List<ItemStack> collectItems(Player player, Predicate<ItemStack> matcher) {
        // Stream.toList returns an unmodifiable list, unlike the ArrayList that getAllItems builds
        // when the inventory is found.
        return getAllItems(player).stream().filter(matcher).toList();
    }
}
