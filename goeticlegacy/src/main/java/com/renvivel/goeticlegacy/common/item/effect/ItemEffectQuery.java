/*
 * Finds the stacks that carry effects for a player and wraps each match, together with its owner,
 * in an ItemEffectContext. Stacks are searched either across the inventory and book bag or within
 * one named Curios slot. Every lookup first passes through available and returns an empty list or
 * Optional when it fails, never null.
 */
package com.renvivel.goeticlegacy.common.item.effect;

import com.renvivel.goeticlegacy.utils.query.InventoryQueryUtils;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class ItemEffectQuery {
    private ItemEffectQuery() {}

    public static boolean available(Player owner) {
        // Only a ServerPlayer can pass, which is what makes the ServerPlayer casts in books and
        // curio hold.
        return owner instanceof ServerPlayer serverPlayer
                && serverPlayer.f_8924_.m_18695_() && owner.m_6084_()
                && !owner.m_213877_()
                && !owner.m_5833_();
    }

    public static List<ItemEffectContext> books(Player owner, Predicate<ItemStack> enabledCarrier) {
        if (!available(owner)) {
            return List.of();
        }
        return InventoryQueryUtils.collectItemsFromInventoryAndBookBag(owner, enabledCarrier).stream()
                .map(stack -> new ItemEffectContext((ServerPlayer) owner, stack))
                .toList();
    }

    /**
     * Picks the first match in the order InventoryQueryUtils returns them.
     */
    public static Optional<ItemEffectContext> book(Player owner, Predicate<ItemStack> enabledCarrier) {
        return books(owner, enabledCarrier).stream().findFirst();
    }

    /**
     * Scans the slot's stacks in index order and returns the first one that fails m_41619_ and
     * passes the predicate.
     */
    public static Optional<ItemEffectContext> curio(Player owner, String slot, Predicate<ItemStack> enabledCarrier) {
        if (!available(owner)) {
            return Optional.empty();
        }
        // A player without a Curios inventory, or a slot id with no handler, yields an empty
        // result instead of an error.
        Optional<ICuriosItemHandler> inventory = CuriosApi.getCuriosInventory(owner).resolve();
        if (inventory.isEmpty()) {
            return Optional.empty();
        }
        ICurioStacksHandler handler = inventory.get().getCurios().get(slot);
        if (handler == null) {
            return Optional.empty();
        }
        IDynamicStackHandler stacks = handler.getStacks();
        for (int i = 0; i < stacks.getSlots(); i++) {
            ItemStack stack = stacks.getStackInSlot(i);
            if (!stack.m_41619_() && enabledCarrier.test(stack)) {
                return Optional.of(new ItemEffectContext((ServerPlayer) owner, stack));
            }
        }
        return Optional.empty();
    }
}
