/*
 * Decides which item stacks count as a player's phylactery vessels, gathering them from Curios
 * equipped slots, the Curios "lantern" slot group, the main inventory and both hands. Lanterns of
 * either lantern item type and PhylacteryItem stacks are carriers. The projection and protection
 * lists differ only in whether phylacteries held in the hands count. The generic overloads take
 * predicates so the collection order and reference-based de-duplication work on any element type.
 * isUniqueInstance then checks that a given stack is the only accessible one with a particular
 * vessel id.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.renvivel.goeticlegacy.common.item.CursedMetalLanternItem;
import com.renvivel.goeticlegacy.common.item.DarkAlloyLanternItem;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class PhylacteryCarrierPolicy {
    private PhylacteryCarrierPolicy() {
    }

    public static boolean isLantern(ItemStack stack) {
        return stack.m_41720_() instanceof CursedMetalLanternItem
                || stack.m_41720_() instanceof DarkAlloyLanternItem;
    }

    public static boolean isCarrier(ItemStack stack) {
        return isLantern(stack) || stack.m_41720_() instanceof PhylacteryItem;
    }

    /**
     * Hand-held phylacteries are not counted here; an offhand lantern still is.
     */
    public static java.util.List<ItemStack> projectionVessels(Player player) {
        return activeVessels(curios(player), lanternSlots(player), player.m_150109_().f_35974_,
                player.m_21205_(), player.m_21206_(), false);
    }

    /**
     * Same as projectionVessels, but also counts a phylactery held in either hand.
     */
    public static java.util.List<ItemStack> protectionVessels(Player player) {
        return activeVessels(curios(player), lanternSlots(player), player.m_150109_().f_35974_,
                player.m_21205_(), player.m_21206_(), true);
    }

    /**
     * Counts every carrier found in curios, both hands and the whole inventory, not just the
     * hotbar.
     */
    public static java.util.List<ItemStack> accessibleVessels(Player player) {
        return accessibleVessels(curios(player), player.m_150109_().f_35974_, player.m_21205_(), player.m_21206_());
    }

    static java.util.List<ItemStack> activeVessels(java.util.List<ItemStack> curios,
                                                   java.util.List<ItemStack> lanternSlots,
                                                   java.util.List<ItemStack> inventory,
                                                   ItemStack mainhand, ItemStack offhand,
                                                   boolean includeLegacyHands) {
        return activeVessels(curios, lanternSlots, inventory, mainhand, offhand, includeLegacyHands,
                stack -> stack.m_41720_() instanceof PhylacteryItem,
                PhylacteryCarrierPolicy::isLantern);
    }

    /**
     * Result order is curio phylacteries, hand phylacteries when enabled, lantern-slot lanterns,
     * hotbar lanterns, then an offhand lantern. Phylacteries outside curios and hands are ignored,
     * and lanterns count only from the lantern slots, the hotbar and the offhand.
     */
    static <Vessel> java.util.List<Vessel> activeVessels(java.util.List<Vessel> curios,
                                                         java.util.List<Vessel> lanternSlots,
                                                         java.util.List<Vessel> inventory,
                                                         Vessel mainhand, Vessel offhand,
                                                         boolean includeLegacyHands,
                                                         Predicate<Vessel> legacy,
                                                         Predicate<Vessel> lantern) {
        // Every stack the loops pass on has already met legacy or lantern, so this union accepts
        // it and addByReference only removes repeats.
        Predicate<Vessel> carrier = legacy.or(lantern);
        java.util.List<Vessel> result = new java.util.ArrayList<>();
        for (Vessel stack : curios) {
            if (legacy.test(stack)) {
                addByReference(result, stack, carrier);
            }
        }
        if (includeLegacyHands) {
            if (legacy.test(mainhand)) {
                addByReference(result, mainhand, carrier);
            }
            if (legacy.test(offhand)) {
                addByReference(result, offhand, carrier);
            }
        }
        for (Vessel stack : lanternSlots) {
            if (lantern.test(stack)) {
                addByReference(result, stack, carrier);
            }
        }
        // Lanterns only count in the hotbar
        for (int slot = 0; slot < Math.min(9, inventory.size()); ++slot) {
            Vessel stack = inventory.get(slot);
            if (lantern.test(stack)) {
                addByReference(result, stack, carrier);
            }
        }
        // This check does not depend on includeLegacyHands, so an offhand lantern counts in both
        // modes.
        if (lantern.test(offhand)) {
            addByReference(result, offhand, carrier);
        }
        return result;
    }

    static java.util.List<ItemStack> accessibleVessels(java.util.List<ItemStack> curios,
                                                      java.util.List<ItemStack> inventory,
                                                      ItemStack mainhand, ItemStack offhand) {
        // The filter applies isCarrier together with one further stack check before a stack is
        // accepted.
        return accessibleVessels(curios, inventory, mainhand, offhand,
                stack -> !stack.m_41619_() && isCarrier(stack));
    }

    static <Vessel> java.util.List<Vessel> accessibleVessels(java.util.List<Vessel> curios,
                                                             java.util.List<Vessel> inventory,
                                                             Vessel mainhand, Vessel offhand,
                                                             Predicate<Vessel> carrier) {
        // Order is curios, main hand, offhand, then inventory. A stack instance that appears both
        // in a hand and in the inventory is kept once, at its first position.
        java.util.List<Vessel> result = new java.util.ArrayList<>();
        for (Vessel stack : curios) {
            addByReference(result, stack, carrier);
        }
        addByReference(result, mainhand, carrier);
        addByReference(result, offhand, carrier);
        for (Vessel stack : inventory) {
            addByReference(result, stack, carrier);
        }
        return result;
    }

    public static boolean isUniqueInstance(java.util.List<ItemStack> accessible, ItemStack candidate,
                                           UUID vesselId) {
        return isUniqueInstance(accessible, candidate, vesselId,
                stack -> new PhylacteryHandler(stack).getVesselId());
    }

    /**
     * True only when exactly one accessible stack carries the id and that stack is the very same
     * instance as the candidate. For example, two copies sharing an id give a count of 2 and
     * return false, and no match at all also returns false.
     */
    static <Vessel> boolean isUniqueInstance(java.util.List<Vessel> accessible, Vessel candidate,
                                             UUID vesselId,
                                             java.util.function.Function<Vessel, UUID> identity) {
        Vessel match = null;
        int count = 0;
        for (Vessel stack : accessible) {
            // Calling equals on vesselId means a stack whose identity is null simply does not
            // match.
            if (vesselId.equals(identity.apply(stack))) {
                match = stack;
                ++count;
            }
        }
        return count == 1 && match == candidate;
    }

    // Adds the stack unless the very same instance is already present
    private static <Vessel> void addByReference(java.util.List<Vessel> result, Vessel stack,
                                                Predicate<Vessel> carrier) {
        // Compares by reference, so two distinct stacks with equal contents are both kept.
        if (carrier.test(stack) && result.stream().noneMatch(existing -> existing == stack)) {
            result.add(stack);
        }
    }

    /**
     * Returns an empty list when the player has no Curios inventory or no "lantern" slot group;
     * empty slots are included and filtered by the callers' predicates.
     */
    private static java.util.List<ItemStack> lanternSlots(Player player) {
        java.util.List<ItemStack> result = new java.util.ArrayList<>();
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
            ICurioStacksHandler handler = inventory.getCurios().get("lantern");
            if (handler == null) {
                return;
            }
            for (int i = 0; i < handler.getStacks().getSlots(); ++i) {
                result.add(handler.getStacks().getStackInSlot(i));
            }
        });
        return result;
    }

    /**
     * Collects every equipped curio slot, including empty ones, and leaves the filtering to
     * activeVessels and accessibleVessels.
     */
    private static java.util.List<ItemStack> curios(Player player) {
        java.util.List<ItemStack> result = new java.util.ArrayList<>();
        CuriosApi.getCuriosInventory(player).ifPresent(inventory -> {
            IItemHandlerModifiable equipped = inventory.getEquippedCurios();
            for (int slot = 0; slot < equipped.getSlots(); ++slot) {
                result.add(equipped.getStackInSlot(slot));
            }
        });
        return result;
    }
}
