/*
 * Server and client share this menu for reading a stone book and claiming its mineral rewards. The
 * server builds it from the real stack and a slot index, or from a lectern. The client builds it
 * from a buffer with an optional position and the book copy. Both sides display the sanitized copy
 * from StoneBookData.openingCopy, while claims read and write the original stack. A two-int data
 * holder carries the current page and the claimed-reward bitmask, and page turns and claims arrive
 * as numbered buttons.
 */
package com.renvivel.goeticlegacy.common.stonebook;

import com.renvivel.goeticlegacy.registries.ModMenus;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.LecternBlockEntity;

public final class StoneBookMenu extends AbstractContainerMenu {
	private final Inventory inventory;
	private final int boundSlot;
	@Nullable private final LecternBlockEntity lectern;
	@Nullable private final BlockPos lecternPos;
	private final ItemStack original, view;
	private final List<Component> pages;
	/**
	 * Index 0 holds the current page, starting at 0. Index 1 holds the claimed bitmask, seeded
	 * from the original and rewritten after each claim.
	 */
	private final SimpleContainerData state = new SimpleContainerData(2);

	public StoneBookMenu(int id, Inventory inventory, FriendlyByteBuf buf) { this(id, inventory, readClientBinding(buf)); }
	public StoneBookMenu(int id, Inventory inventory, int slot, ItemStack original) { this(id, inventory, slot, null, null, original); }
	public StoneBookMenu(int id, Inventory inventory, LecternBlockEntity lectern, ItemStack book) { this(id, inventory, -1, lectern, lectern.m_58899_(), book); }

	private StoneBookMenu(int id, Inventory inventory, ClientBinding binding) {
		// The position yields a lectern only when the block entity found there is a
		// LecternBlockEntity. The client side never has a bound slot.
		this(id, inventory, -1,
			binding.pos == null ? null : inventory.f_35978_.m_9236_().m_7702_(binding.pos) instanceof LecternBlockEntity be ? be : null,
			binding.pos, binding.stack);
	}

	private StoneBookMenu(int id, Inventory inventory, int boundSlot, @Nullable LecternBlockEntity lectern, @Nullable BlockPos lecternPos, ItemStack original) {
		super(ModMenus.STONE_BOOK.get(), id); this.inventory = inventory; this.boundSlot = boundSlot; this.lectern = lectern; this.lecternPos = lecternPos; this.original = original;
		view = StoneBookData.openingCopy(original); pages = StoneBookData.pages(view); state.m_8050_(1, StoneBookData.claimed(original)); m_38884_(state);
		// Slots 0–35 and 40 are the indices StoneBookItem can bind to, with 40 used for the
		// non-main hand.
		for (int slot = 0; slot < 36; slot++) syncSlot(slot); syncSlot(40);
	}

	private record ClientBinding(@Nullable BlockPos pos, ItemStack stack) {}
	private static ClientBinding readClientBinding(FriendlyByteBuf buf) { boolean hasPos = buf.readBoolean(); BlockPos pos = hasPos ? buf.m_130135_() : null; return new ClientBinding(pos, buf.m_130267_()); }
	// Hidden, locked slot that only keeps the player's inventory in sync
	private void syncSlot(int slot) { m_38897_(new Slot(inventory, slot, -10_000, -10_000) { @Override public boolean m_5857_(ItemStack s) { return false; } @Override public boolean m_8010_(Player p) { return false; } @Override public boolean m_6659_() { return false; } }); }
	public Component bookTitle() { return StoneBookData.title(view); }
	public List<Component> pages() { return pages; }
	public int page() { return state.m_6413_(0); }
	/**
	 * The reward page follows the text pages. For example, 3 text pages and 2 rewards give 4
	 * pages, and on page index 3 buttons 2 and 3 claim rewards 0 and 1.
	 */
	public int pageCount() { return pages.size() + (rewards() > 0 ? 1 : 0); }
	public int rewards() { return StoneBookData.rewardCount(view); }
	public boolean claimed(int i) { return (state.m_6413_(1) & 1 << i) != 0; }
	public ItemStack icon(int i) { return StoneBookData.reward(view, i).m_255036_(1); }

	/**
	 * The stack is compared by identity, so a moved or replaced book fails, and so does any count
	 * other than 1. The lectern case also re-runs StoneBookData.supported.
	 */
	@Override public boolean m_6875_(Player player) { if (player.m_9236_().f_46443_) return true; if (player != inventory.f_35978_ || player.m_5833_() || !player.m_6084_() || original.m_41613_() != 1) return false; if (lectern != null) return lecternPos != null && player.m_9236_().m_7702_(lecternPos) == lectern && lectern.m_59566_() == original && StoneBookData.supported(original); return boundSlot >= 0 && inventory.m_8020_(boundSlot) == original; }

	// Buttons: 0 = previous page, 1 = next page, 2.. = claim reward on the last page
	@Override public boolean m_6366_(Player player, int id) {
		if (player.m_9236_().f_46443_ || player.f_36096_ != this || !m_6875_(player)) return false;
		if (id == 0 && page() > 0) state.m_8050_(0, page() - 1);
		else if (id == 1 && page() + 1 < pageCount()) state.m_8050_(0, page() + 1);
		else if (id >= 2 && id < 2 + rewards() && page() == pages.size()) {
			// The reward is read from the original because the view stores every reward with a
			// count of 1.
			if (!StoneBookData.supported(original)) return false; int index = id - 2, claimed = StoneBookData.claimed(original);
			if ((claimed & 1 << index) != 0) return false; ItemStack reward = StoneBookData.reward(original, index); if (reward.m_41619_()) return false;
			// The bit is stored on the original before the item is given, so a repeated press
			// fails the bit test above.
			claimed |= 1 << index; StoneBookData.data(original).m_128405_("Claimed", claimed); state.m_8050_(1, claimed); inventory.m_150079_(reward); if (lectern != null) lectern.m_6596_(); else inventory.m_6596_();
		} else return false;
		m_38946_(); return true;
	}

	/**
	 * Slot clicks and quick moves do nothing, so all interaction goes through the buttons.
	 */
	@Override public ItemStack m_7648_(Player player, int slot) { return ItemStack.f_41583_; }
	@Override public void m_150399_(int slot, int button, ClickType type, Player player) {}
}
