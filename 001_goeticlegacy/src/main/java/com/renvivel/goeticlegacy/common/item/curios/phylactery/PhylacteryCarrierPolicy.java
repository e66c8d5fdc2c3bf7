/*
 * Decides which stacks a player carries count as vessels: the phylactery item or either lantern
 * type. The public methods gather the player's equipped Curios stacks, inventory list and both
 * hands, then pass them to generic package-level versions that apply the selection rules through
 * predicates to any element type. Results are deduplicated by object identity, so one stack seen
 * both in a hand and in the inventory appears once. isUniqueInstance then checks a vessel id
 * against such a list.
 */
package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.renvivel.goeticlegacy.common.item.CursedMetalLanternItem;
import com.renvivel.goeticlegacy.common.item.DarkAlloyLanternItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;

/**
 * 亡魂遗物的逻辑载体访问策略。
 */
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

    /** 当前激活、可承载投影的全关联媒介。 */
    public static List<ItemStack> projectionVessels(Player player) {
        // Passing false means a phylactery held in either hand is not counted; only equipped
        // phylacteries and hotbar lanterns are.
        return activeVessels(curios(player), player.m_150109_().f_35974_,
                player.m_21205_(), player.m_21206_(), false);
    }

    /** 当前激活、可承接权威归档的全关联媒介（含双手中的遗物）。 */
    public static List<ItemStack> protectionVessels(Player player) {
        // The same scan with hands included, so a phylactery held in either hand also counts.
        return activeVessels(curios(player), player.m_150109_().f_35974_,
                player.m_21205_(), player.m_21206_(), true);
    }

    /** Curios 槽、双手与背包中全部可访问的载体。 */
    public static List<ItemStack> accessibleVessels(Player player) {
        // Unlike the active lists, this scans every inventory slot and accepts any carrier in any
        // location, such as a lantern in a Curios slot or a phylactery in the backpack.
        return accessibleVessels(curios(player), player.m_150109_().f_35974_,
                player.m_21205_(), player.m_21206_());
    }

    static List<ItemStack> activeVessels(List<ItemStack> curios,
                                         List<ItemStack> inventory,
                                         ItemStack mainhand,
                                         ItemStack offhand,
                                         boolean includeLegacyHands) {
        return activeVessels(curios, inventory, mainhand, offhand, includeLegacyHands,
                stack -> stack.m_41720_() instanceof PhylacteryItem, PhylacteryCarrierPolicy::isLantern);
    }

    /**
     * Result order is equipped legacy items, then legacy items in hand if requested, then hotbar
     * lanterns. Lanterns in Curios slots and phylacteries in the inventory are never picked up
     * here.
     */
    static <Vessel> List<Vessel> activeVessels(List<Vessel> curios,
                                               List<Vessel> inventory,
                                               Vessel mainhand,
                                               Vessel offhand,
                                               boolean includeLegacyHands,
                                               Predicate<Vessel> legacy,
                                               Predicate<Vessel> lantern) {
        Predicate<Vessel> carrier = legacy.or(lantern);
        List<Vessel> result = new ArrayList<>();
        for (Vessel stack : curios) {
            if (legacy.test(stack)) addByReference(result, stack, carrier);
        }
        if (includeLegacyHands) {
            if (legacy.test(mainhand)) addByReference(result, mainhand, carrier);
            if (legacy.test(offhand)) addByReference(result, offhand, carrier);
        }
        // 灯笼只在快捷栏（前 9 格）中生效
        for (int slot = 0; slot < Math.min(9, inventory.size()); slot++) {
            Vessel stack = inventory.get(slot);
            if (lantern.test(stack)) addByReference(result, stack, carrier);
        }
        return result;
    }

    static List<ItemStack> accessibleVessels(List<ItemStack> curios,
                                             List<ItemStack> inventory,
                                             ItemStack mainhand,
                                             ItemStack offhand) {
        return accessibleVessels(curios, inventory, mainhand, offhand,
                stack -> !stack.m_41619_() && isCarrier(stack));
    }

    static <Vessel> List<Vessel> accessibleVessels(List<Vessel> curios,
                                                   List<Vessel> inventory,
                                                   Vessel mainhand,
                                                   Vessel offhand,
                                                   Predicate<Vessel> carrier) {
        // Order is curios, main hand, offhand, then every inventory slot. A held stack that is
        // also an inventory entry by reference appears once, at its hand position.
        List<Vessel> result = new ArrayList<>();
        for (Vessel stack : curios) addByReference(result, stack, carrier);
        addByReference(result, mainhand, carrier);
        addByReference(result, offhand, carrier);
        for (Vessel stack : inventory) addByReference(result, stack, carrier);
        return result;
    }

    /** vesselId 只有在对象身份上唯一且正是候选容器时才成立。 */
    public static boolean isUniqueInstance(List<ItemStack> accessible,
                                           ItemStack candidate,
                                           UUID vesselId) {
        return isUniqueInstance(accessible, candidate, vesselId,
                stack -> new PhylacteryHandler(stack).getVesselId());
    }

    static <Vessel> boolean isUniqueInstance(List<Vessel> accessible,
                                             Vessel candidate,
                                             UUID vesselId,
                                             Function<Vessel, UUID> identity) {
        // Succeeds only when exactly one stack's id equals vesselId and that stack is the
        // candidate by reference. Two stacks with the same id give count 2 and fail, and a single
        // match that is a different object also fails. A null id never equals vesselId, which
        // itself must be non-null.
        Vessel match = null;
        int count = 0;
        for (Vessel stack : accessible) {
            if (vesselId.equals(identity.apply(stack))) {
                match = stack;
                count++;
            }
        }
        return count == 1 && match == candidate;
    }

    private static <Vessel> void addByReference(List<Vessel> result,
                                                Vessel stack,
                                                Predicate<Vessel> carrier) {
        // Compares with == rather than equals, so two distinct but equal stacks both stay in the
        // list; each add scans the whole result.
        if (carrier.test(stack) && result.stream().noneMatch(existing -> existing == stack)) result.add(stack);
    }

    private static List<ItemStack> curios(Player player) {
        List<ItemStack> result = new ArrayList<>();
        // With no Curios inventory the list stays empty; otherwise every equipped slot is copied
        // in order, empty ones included, and the callers' predicates filter them.
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            IItemHandlerModifiable equipped = handler.getEquippedCurios();
            for (int slot = 0; slot < equipped.getSlots(); slot++) result.add(equipped.getStackInSlot(slot));
        });
        return result;
    }
}
