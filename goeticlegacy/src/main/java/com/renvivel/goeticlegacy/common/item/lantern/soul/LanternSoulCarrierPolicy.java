/*
 * Works out which lantern souls a server player is actually carrying, from the curios "lantern"
 * slot and both hands. A stack counts only if it is a single dark alloy lantern whose vessel id
 * appears exactly once among the player's accessible vessels and whose soul data reads
 * successfully. Slot souls are collected before hand souls and then deduplicated, so slot souls
 * win and at most one hand soul is added. The effect classes call active on demand and read each
 * soul's kind and ItemEffectContext.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.renvivel.goeticlegacy.common.item.DarkAlloyLanternItem;
import com.renvivel.goeticlegacy.common.item.curios.phylactery.PhylacteryCarrierPolicy;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectContext;
import com.renvivel.goeticlegacy.common.item.effect.ItemEffectQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class LanternSoulCarrierPolicy {
    public static final String SLOT = "lantern";

    private LanternSoulCarrierPolicy() { }

    /**
     * Returns an empty list early when item effects are unavailable or no lantern is equipped,
     * before the vessel scan runs.
     */
    public static List<ActiveSoul> active(ServerPlayer player) {
        if (!ItemEffectQuery.available(player)) {
            return List.of();
        }
        if (!hasPotentialCarrier(player)) {
            return List.of();
        }
        // Computed once and shared by every candidate check below.
        List<ItemStack> accessible = PhylacteryCarrierPolicy.accessibleVessels(player);
        ArrayList<ActiveSoul> slotCandidates = new ArrayList<>();
        CuriosApi.getCuriosInventory(player)
            .ifPresent(inventory -> {
                ICurioStacksHandler handler = inventory.getCurios().get(SLOT);
                if (handler == null) {
                    return;
                }
                IDynamicStackHandler stacks = handler.getStacks();
                for (int i = 0; i < stacks.getSlots(); i++) {
                    ActiveSoul candidate =
                        candidate(player, stacks.getStackInSlot(i), accessible);
                    if (candidate != null) {
                        slotCandidates.add(candidate);
                    }
                }
            });
        // Main hand is checked before off hand, which decides the held soul chosen when both
        // qualify.
        ArrayList<ActiveSoul> hands = new ArrayList<>();
        for (ItemStack stack : List.of(player.m_21205_(), player.m_21206_())) {
            ActiveSoul candidate = candidate(player, stack, accessible);
            if (candidate != null) {
                hands.add(candidate);
            }
        }
        // Two souls are duplicates if they share a vessel id or are the same non-generic kind, so
        // several generic souls from different vessels can coexist.
        return select(slotCandidates, hands, (slot, hand) ->
            (slot.kind() == hand.kind() && slot.kind() != LanternSoulKind.GENERIC)
                || slot.vesselId().equals(hand.vesselId()));
    }

    /**
     * Only checks item type and stack size; the soul data is not read here.
     */
    private static boolean hasPotentialCarrier(ServerPlayer player) {
        if (isSoulCarrier(player.m_21205_()) || isSoulCarrier(player.m_21206_())) {
            return true;
        }
        Optional<ICuriosItemHandler> inventory =
            CuriosApi.getCuriosInventory(player).resolve();
        if (inventory.isEmpty()) {
            return false;
        }
        ICurioStacksHandler handler = inventory.get().getCurios().get(SLOT);
        if (handler == null) {
            return false;
        }
        IDynamicStackHandler stacks = handler.getStacks();
        for (int i = 0; i < stacks.getSlots(); i++) {
            if (isSoulCarrier(stacks.getStackInSlot(i))) {
                return true;
            }
        }
        return false;
    }

    // Keeps every non-duplicate slot soul, plus at most one non-duplicate soul held in hand.
    static <T> List<T> select(List<T> slots, List<T> hands, BiPredicate<T, T> duplicate) {
        ArrayList<T> result = new ArrayList<>(slots.size() + 1);
        // Slot souls are compared only against souls already kept, so the first of any duplicate
        // pair stays.
        for (T slot : slots) {
            if (result.stream().noneMatch(existing -> duplicate.test(existing, slot))) {
                result.add(slot);
            }
        }
        for (T hand : hands) {
            if (result.stream().noneMatch(existing -> duplicate.test(existing, hand))) {
                result.add(hand);
                // Stops after the first accepted hand soul; with an apostle in the slot, an
                // apostle in the main hand is skipped and a generic in the off hand is taken.
                break;
            }
        }
        // The returned list is immutable.
        return List.copyOf(result);
    }

    private static ActiveSoul candidate(
        ServerPlayer player, ItemStack stack, List<ItemStack> accessible
    ) {
        if (!isSoulCarrier(stack)) {
            return null;
        }
        UUID id = LanternSoulData.vesselId(stack.m_41783_());
        // A lantern whose id is missing, shared with another accessible vessel, or absent from the
        // accessible list yields no soul.
        if (id == null || !unique(accessible, stack, id)) {
            return null;
        }
        // The soul is read with the level's current game time, and an empty read drops the stack.
        return LanternSoulData.read(stack.m_41783_(), player.m_9236_().m_46467_())
            .map(kind -> new ActiveSoul(
                kind,
                id,
                new ItemEffectContext(player, stack)
            )).orElse(null);
    }

    public static boolean isSoulCarrier(ItemStack stack) {
        return stack.m_41613_() == 1 && stack.m_41720_() instanceof DarkAlloyLanternItem;
    }

    public static boolean unique(List<ItemStack> accessible, ItemStack candidate, UUID id) {
        ItemStack match = null;
        int count = 0;
        for (ItemStack stack : accessible) {
            if (id.equals(LanternSoulData.vesselId(stack.m_41783_()))) {
                match = stack;
                count++;
            }
        }
        // match is compared by identity, so an equal copy of the stack does not count.
        return count == 1 && match == candidate;
    }

    public record ActiveSoul(
        LanternSoulKind kind,
        UUID vesselId,
        ItemEffectContext context
    ) { }
}
