/*
 * Collects the item stacks held in a player's Enigmatic Addons antique bag capability and answers
 * lookups over them, by predicate or by registry id. Every public query goes through getAllItems,
 * which first requires hasActiveBag to find the bag item and then reads the capability's item
 * handler slot by slot. A player without the bag therefore gets an empty list or false from every
 * method.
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

public class EnigmaticAddonsBookBagHelper {

    /**
     * Returns an immutable empty list for a null player, a missing bag, an absent capability or a
     * null inventory handler. Otherwise it returns a new mutable list of the kept stacks in slot
     * order.
     */
    public static List<ItemStack> getAllItems(Player player) {
        if (player == null || !hasActiveBag(player)) return List.of();

        LazyOptional<IAntiqueBagHandler> capOpt = player.getCapability(AntiqueBagCapability.INVENTORY);
        if (capOpt.isPresent()) {
            // The orElseThrow supplier cannot fire here because isPresent was checked just above.
            IAntiqueBagHandler handler = capOpt.orElseThrow(() -> new IllegalStateException("Capability missing"));
            IItemHandler invItemHandler = handler.getInventory();
            if (invItemHandler != null) {
                List<ItemStack> items = new ArrayList<>();
                for (int i = 0; i < invItemHandler.getSlots(); i++) {
                    ItemStack stack = invItemHandler.getStackInSlot(i);
                    // Slots whose stack reports true from m_41619_ are left out, so the list can
                    // be shorter than getSlots().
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
     * Scans every slot of m_150109_ for a stack matching the antique bag item. If none matches, it
     * falls back to asking m_36327_ about a one-element set holding the bag.
     */
    private static boolean hasActiveBag(Player player) {
        AntiqueBag bag = EnigmaticAddonItems.ANTIQUE_BAG;
        for (int i = 0; i < player.m_150109_().m_6643_(); i++)
            if (player.m_150109_().m_8020_(i).m_150930_(bag)) return true;
        return player.m_36327_().m_18949_(Set.of(bag));
    }

    /**
     * Maps each collected stack's item to its registry key, keeping the same order. Duplicates are
     * kept, so two slots holding the same item yield that id twice.
     */
    public static List<ResourceLocation> getAllItemIds(Player player) {
        List<ItemStack> items = getAllItems(player);
        List<ResourceLocation> ids = new ArrayList<>();

        for (ItemStack stack : items) {
            ids.add(BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()));
        }

        return ids;
    }

    public static boolean hasItem(Player player, Predicate<ItemStack> matcher) {
        return getAllItems(player).stream().anyMatch(matcher);
    }

    /**
     * Uses the same id lookup as getAllItemIds and stops at the first stack whose key equals
     * targetId.
     */
    public static boolean hasItem(Player player, ResourceLocation targetId) {
        return getAllItems(player).stream().anyMatch(stack ->
                BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).equals(targetId));
    }

    /**
     * Stream.toList gives an unmodifiable list, so callers cannot add to or remove from the
     * result.
     */
    public static List<ItemStack> collectItems(Player player, Predicate<ItemStack> matcher) {
        return getAllItems(player).stream().filter(matcher).toList();
    }
}
