/*
 * Defines the stone book item. On use, the server side opens StoneBookMenu bound to the slot that
 * holds the real stack, and sends the client a sanitized copy.
 */
package com.renvivel.goeticlegacy.common.stonebook;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public final class StoneBookItem extends Item {
	public StoneBookItem() { super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC)); }

	@Override public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack original = player.m_21120_(hand);
		// On the client, when another menu is open, or when m_5833_ is true, nothing opens.
		if (!(player instanceof ServerPlayer serverPlayer) || player.f_36096_ != player.f_36095_ || player.m_5833_()) return InteractionResultHolder.m_19092_(original, level.f_46443_);
		// Slot 40 is used for the non-main hand, and the menu later requires that slot to still
		// hold this exact stack.
		ItemStack container = StoneBookData.openingCopy(original); int slot = hand == InteractionHand.MAIN_HAND ? player.m_150109_().f_35977_ : 40;
		// The buffer carries false (no lectern position) and then the copy, in the order
		// readClientBinding reads them.
		NetworkHooks.openScreen(serverPlayer, new SimpleMenuProvider((id, inventory, ignored) -> new StoneBookMenu(id, inventory, slot, original), StoneBookData.title(container)), buf -> { buf.writeBoolean(false); buf.m_130055_(container); });
		return InteractionResultHolder.m_19092_(original, level.f_46443_);
	}
}
