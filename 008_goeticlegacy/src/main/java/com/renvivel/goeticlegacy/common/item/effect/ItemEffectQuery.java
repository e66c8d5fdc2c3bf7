/*
 * Builds effect contexts from the items a player carries. Every query first runs the availability
 * check, then searches either the inventory and book bag or one named Curios slot for stacks that
 * pass the caller's predicate. Each match is wrapped together with the owner, cast to
 * ServerPlayer. A failed check returns an empty list or Optional without searching anything.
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

public final class ItemEffectQuery {
    private ItemEffectQuery() {
    }

    /**
     * True only for a ServerPlayer whose server reports the calling thread as its own and who is
     * alive, not removed and not a spectator. The ServerPlayer casts in the queries below depend
     * on this check passing first.
     */
    public static boolean available(final Player owner) {
        return owner instanceof ServerPlayer serverPlayer
            && serverPlayer.server.isSameThread()
            && owner.isAlive()
            && !owner.isRemoved()
            && !owner.isSpectator();
    }

    public static List<ItemEffectContext> books(final Player owner, final Predicate<ItemStack> enabledCarrier) {
        if (!available(owner)) return List.of();
        return InventoryQueryUtils.collectItemsFromInventoryAndBookBag(owner, enabledCarrier).stream()
            .map(stack -> new ItemEffectContext((ServerPlayer) owner, stack))
            .toList();
    }

    public static Optional<ItemEffectContext> book(final Player owner, final Predicate<ItemStack> enabledCarrier) {
        if (!available(owner)) return Optional.empty();
        final var stack = InventoryQueryUtils.findItemFromInventoryAndBookBag(owner, enabledCarrier);
        // An empty stack from the search means nothing matched, so no context is built for it.
        return stack.isEmpty() ? Optional.empty() : Optional.of(new ItemEffectContext((ServerPlayer) owner, stack));
    }

    public static Optional<ItemEffectContext> curio(final Player owner, final String slot, final Predicate<ItemStack> enabledCarrier) {
        if (!available(owner)) return Optional.empty();
        // resolve gives an empty Optional when the player has no Curios inventory.
        final var inventory = CuriosApi.getCuriosInventory(owner).resolve();
        if (inventory.isEmpty()) return Optional.empty();
        final var handler = inventory.get().getCurios().get(slot);
        // An unknown slot identifier has no handler, so it yields empty instead of failing.
        if (handler == null) return Optional.empty();
        final var stacks = handler.getStacks();
        for (int i = 0; i < stacks.getSlots(); i++) {
            final var stack = stacks.getStackInSlot(i);
            // Slots are scanned in index order, and only the first non-empty stack that passes the
            // predicate is returned.
            if (!stack.isEmpty() && enabledCarrier.test(stack)) return Optional.of(new ItemEffectContext((ServerPlayer) owner, stack));
        }
        return Optional.empty();
    }
}
