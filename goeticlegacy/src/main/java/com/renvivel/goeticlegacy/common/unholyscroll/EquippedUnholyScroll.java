package com.renvivel.goeticlegacy.common.unholyscroll;

import com.renvivel.goeticlegacy.common.item.curios.UnholyScrollItem;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Finds the Unholy Scroll currently equipped by a player.
 *
 * <p>The first equipped curio whose item is an Unholy Scroll is returned. The returned
 * stack is the live curio stack; mutating its capability or NBT mutates the same object
 * the player equipped.</p>
 */
public record EquippedUnholyScroll(ItemStack stack, int slot) {
    /**
     * Shared "no scroll" result. Its slot of -1 never equals a scanned index, which always starts
     * at 0, so callers can compare slots without a null check.
     */
    private static final EquippedUnholyScroll EMPTY = new EquippedUnholyScroll(ItemStack.f_41583_, -1);

    /**
     * Slots are scanned in ascending order, so with two scrolls equipped the lower slot wins. A
     * player without a curios inventory gets the shared empty result.
     */
    public static EquippedUnholyScroll find(ServerPlayer player) {
        ICuriosItemHandler inventory = CuriosApi.getCuriosInventory(player).orElse(null);
        if (inventory == null) {
            return EMPTY;
        }

        IItemHandlerModifiable equipped = inventory.getEquippedCurios();
        int slots = equipped.getSlots();
        for (int slot = 0; slot < slots; slot++) {
            ItemStack stack = equipped.getStackInSlot(slot);
            if (stack.m_41720_() instanceof UnholyScrollItem) {
                return new EquippedUnholyScroll(stack, slot);
            }
        }
        return EMPTY;
    }
}
