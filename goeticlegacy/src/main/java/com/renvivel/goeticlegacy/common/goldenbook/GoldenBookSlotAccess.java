/*
 * Server-side slot contract for the golden book: canStore checks a stack for a player, while
 * insert and take act on a GoldenBookMenu at a corrected slot index with a hand.
 */
package com.renvivel.goeticlegacy.common.goldenbook;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

public interface GoldenBookSlotAccess {
    boolean canStore(ServerPlayer player, ItemStack stack);

    InteractionResult insert(ServerPlayer player, GoldenBookMenu menu, int correctedSlot, InteractionHand hand);

    InteractionResult take(ServerPlayer player, GoldenBookMenu menu, int correctedSlot, InteractionHand hand);
}
