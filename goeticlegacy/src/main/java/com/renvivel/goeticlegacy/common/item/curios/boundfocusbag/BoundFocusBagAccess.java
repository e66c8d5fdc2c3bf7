/*
 * Decides when a bound focus bag may open and opens its menu, either for a bag held directly in a
 * hand or for a bag sitting in a wand's focus slot. Every match uses object identity (==) on live
 * ItemStack references, so an equal copy of a stack never counts. Opening resolves the player slot
 * holding the bag or host wand, confirms it is still held there, and clears a stale SelectedSlot
 * in the bag tag. It then opens a BoundFocusPackContainer and sends the locked slot with the
 * screen request. isLockedSlotOperation reports container clicks that would touch that locked
 * slot.
 */
package com.renvivel.goeticlegacy.common.item.curios.boundfocusbag;

import com.Polarice3.Goety.api.items.magic.IWand;
import com.Polarice3.Goety.client.inventory.container.SoulItemContainer;
import com.Polarice3.Goety.common.items.handler.FocusBagItemHandler;
import com.Polarice3.Goety.common.items.handler.SoulUsingItemHandler;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.network.NetworkHooks;

/**
 * Wand/bag association and locked-slot opening for bound focus bags. Direct locks resolve
 * {@code main/off} to a concrete player slot server-side; nested bags are found in the focus slot
 * of a Goety wand's {@link SoulUsingItemHandler}.
 */
public final class BoundFocusBagAccess {
	/**
	 * advanceDirtyRevision flips this boolean, so the wand tag changes on every call;
	 * SYNC_REVISION_TAG counts the flips.
	 */
	public static final String GOETY_DIRTY_TAG = "goety-dirty";
	public static final String SYNC_REVISION_TAG = "goeticlegacy-bag-rev";
	public static final int WAND_FOCUS_SLOT = 0;

	private BoundFocusBagAccess() {}

	/** Right-click with an empty cursor on a bound bag in the wand's focus slot 0. */
	public static boolean shouldOpenFromWandSlot(int slotId, int button, ClickType clickType, ItemStack carried, ItemStack slotStack) {
		return shouldOpenFromWandSlot(slotId, button, clickType, carried.m_41619_(), !slotStack.m_41619_() && slotStack.m_41720_() instanceof BoundFocusBagItem);
	}

	static boolean shouldOpenFromWandSlot(int slotId, int button, ClickType clickType, boolean emptyCursor, boolean slotHoldsBoundBag) {
		// All five must hold. Example: slot 0, PICKUP, button 1, an empty cursor and a bound bag
		// in the slot gives true; the same click while carrying an item gives false.
		return slotId == WAND_FOCUS_SLOT && clickType == ClickType.PICKUP && button == 1
				&& emptyCursor && slotHoldsBoundBag;
	}

	/** Host wand if the open bag is Goety-assigned to slot 0 on {@code main} or {@code off}. */
	public static ItemStack findHostWand(@Nullable Player player, ItemStack bagStack) {
		// The main hand is checked before the off hand, so a main-hand match is returned first.
		if (player == null || bagStack.m_41619_())
			return ItemStack.f_41583_;
		ItemStack main = player.m_21205_();
		if (wandHoldsBagInstance(main, bagStack))
			return main;
		ItemStack off = player.m_21206_();
		if (wandHoldsBagInstance(off, bagStack))
			return off;
		return ItemStack.f_41583_;
	}

	public static boolean wandHoldsBagInstance(ItemStack wandStack, ItemStack bagStack) {
		if (wandStack.m_41619_() || bagStack.m_41619_() || !(wandStack.m_41720_() instanceof IWand))
			return false;
		IItemHandler cap = wandStack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
		if (cap instanceof SoulUsingItemHandler wandHandler)
			return wandHandler.getStackInSlot(WAND_FOCUS_SLOT) == bagStack;
		return false;
	}

	public static boolean isHoldingAtLockedSlot(@Nullable Player player, ItemStack expectedStack, int lockedPlayerSlot) {
		if (player == null || expectedStack == null || expectedStack.m_41619_())
			return false;
		Inventory inv = player.m_150109_();
		// The main hand is read as the selected hotbar slot, so a hotbar lock can be compared with
		// the current selection.
		return isLockedSlotHoldingReference(lockedPlayerSlot, inv.f_35977_,
				inv.m_8020_(inv.f_35977_) == expectedStack, player.m_21206_() == expectedStack);
	}

	static boolean isLockedSlotHoldingReference(int lockedPlayerSlot, int selectedHotbarSlot,
			boolean mainHandMatches, boolean offhandMatches) {
		// 40 is the offhand slot
		if (lockedPlayerSlot == 40) {
			return offhandMatches;
		}
		// Any other index counts only inside the bound from Inventory.m_36059_() and only while it
		// is the selected slot. Example: locked 3 and selected 3 with a match gives true, selected
		// 4 gives false, and -1 always gives false.
		if (lockedPlayerSlot >= 0 && lockedPlayerSlot < Inventory.m_36059_()) {
			return selectedHotbarSlot == lockedPlayerSlot && mainHandMatches;
		}
		return false;
	}

	public static boolean isDirectBagValid(@Nullable Player player, ItemStack bagStack, int lockedPlayerSlot) {
		return isHoldingAtLockedSlot(player, bagStack, lockedPlayerSlot);
	}

	/** Nested bags require the locked slot to still hold a Goety wand whose focus slot is this bag. */
	public static boolean isNestedBagValid(@Nullable Player player, ItemStack hostWand, ItemStack bagStack, int lockedPlayerSlot) {
		// Both are needed: the wand must still be in the locked slot, and the bag must still be
		// that wand's focus.
		return isHoldingAtLockedSlot(player, hostWand, lockedPlayerSlot)
				&& wandHoldsBagInstance(hostWand, bagStack);
	}

	/** Map a live stack reference to the selected hotbar slot, the offhand slot (40), or -1. */
	public static int resolveLockedPlayerSlot(@Nullable Player player, ItemStack lockedStack) {
		if (player == null || lockedStack.m_41619_())
			return -1;
		// Returns the selected hotbar index rather than a fixed main-hand code, matching the
		// encoding that isLockedSlotHoldingReference expects. A -1 result makes both validity
		// checks fail.
		if (player.m_21205_() == lockedStack)
			return player.m_150109_().f_35977_;
		if (player.m_21206_() == lockedStack)
			return 40;
		return -1;
	}

	public static void markHostWandDirty(ItemStack hostWand) {
		if (hostWand == null || hostWand.m_41619_())
			return;
		advanceDirtyRevision(hostWand.m_41784_());
	}

	public static void advanceDirtyRevision(CompoundTag tag) {
		// Toggling, not setting, makes the boolean differ from its previous value each time. The
		// counter starts from 0 when absent, so the first call stores 1.
		tag.m_128379_(GOETY_DIRTY_TAG, !tag.m_128471_(GOETY_DIRTY_TAG));
		tag.m_128405_(SYNC_REVISION_TAG, tag.m_128451_(SYNC_REVISION_TAG) + 1);
	}

	/** Resyncs the player's inventory menu when the host wand NBT changed. */
	public static void syncHostWandToClient(@Nullable Player player, ItemStack hostWand) {
		if (!(player instanceof ServerPlayer serverPlayer) || hostWand == null || hostWand.m_41619_())
			return;
		serverPlayer.f_36095_.m_38946_();
	}

	public static boolean reconcileSelectedSlot(ItemStack bagStack, @Nullable IItemHandler handler) {
		if (bagStack == null || bagStack.m_41619_() || handler == null)
			return false;
		// Returns true only when it had to clear a selection; openNestedPack uses that to decide
		// whether the host wand needs a resync.
		CompoundTag tag = bagStack.m_41783_();
		// 3 is the int tag type
		if (tag == null || !tag.m_128425_("SelectedSlot", 3))
			return false;
		int raw = tag.m_128451_("SelectedSlot");
		if (raw == -1)
			return false;
		// A selection is kept only when it indexes a non-empty slot inside the handler. Example:
		// with 4 slots, 5 or -2 is reset to -1, and so is 2 when slot 2 is empty.
		if (raw >= -1 && raw < handler.getSlots() && !handler.getStackInSlot(raw).m_41619_())
			return false;
		BoundFocusBagItem.setSelectedSlot(bagStack, -1);
		return true;
	}

	/** True when a container operation would touch the locked player slot. */
	public static boolean isLockedSlotOperation(int lockedPlayerSlot, int containerSlotOfClicked,
			boolean clickedIsPlayerInventory, int button, ClickType clickType) {
		// A negative slot, such as -1 from resolveLockedPlayerSlot, means nothing is locked.
		if (lockedPlayerSlot < 0)
			return false;
		// For SWAP clicks the button is the index of the slot swapped with, so it is compared
		// directly with the locked slot.
		if (clickType == ClickType.SWAP && button == lockedPlayerSlot)
			return true;
		// Otherwise only a click on a player-inventory slot whose given index equals the locked
		// slot counts.
		if (clickedIsPlayerInventory && containerSlotOfClicked == lockedPlayerSlot)
			return true;
		return false;
	}

	/** Open a directly-held player bag (main/off hand). */
	public static boolean openDirectPack(ServerPlayer player, ItemStack bagStack) {
		int lockedSlot = resolveLockedPlayerSlot(player, bagStack);
		if (!isDirectBagValid(player, bagStack, lockedSlot))
			return false;
		FocusBagItemHandler handler = BoundFocusBagItem.getHandler(bagStack);
		if (handler == null)
			return false;
		// The result is ignored here, because a directly held bag has no host wand to mark dirty.
		reconcileSelectedSlot(bagStack, handler);

		SimpleMenuProvider provider = new SimpleMenuProvider(
				(id, inv, ignored) -> new BoundFocusPackContainer(id, inv, handler, bagStack, ItemStack.f_41583_, lockedSlot),
				bagStack.m_41786_());
		// The same locked slot given to the container is written into the open-screen buffer.
		NetworkHooks.openScreen(player, provider, buf -> buf.m_130130_(lockedSlot));
		return true;
	}

	/**
	 * Open the bag from an open wand menu whose focus slot holds this bag; the cursor must be empty.
	 */
	public static boolean openNestedPackFromWandMenu(ServerPlayer player, SoulItemContainer expectedMenu,
			ItemStack hostWand, ItemStack bagStack) {
		if (!player.m_6084_() || player.m_9232_())
			return false;
		// The player's open menu must be this exact menu and still usable by them, so a stale menu
		// from an earlier click is refused.
		if (player.f_36096_ != expectedMenu || !expectedMenu.m_6875_(player))
			return false;
		if (!expectedMenu.m_142621_().m_41619_())
			return false;
		// The first slot of the menu must hold this very bag object, not an equal copy.
		if (expectedMenu.f_38839_.isEmpty() || expectedMenu.f_38839_.get(0).m_7993_() != bagStack)
			return false;
		return openNestedPack(player, hostWand, bagStack);
	}

	/**
	 * Open a bound bag socketed in a held wand: main hand first, then off hand.
	 */
	public static boolean tryOpenNestedPackFromHeldWand(ServerPlayer player) {
		if (player == null || !player.m_6084_() || player.m_9232_())
			return false;

		ItemStack mainWand = player.m_21205_();
		// A bag found in the main-hand wand is opened even when the off-hand wand also holds one.
		ItemStack mainBag = extractBoundBagFromWand(mainWand);
		if (!mainBag.m_41619_())
			return openNestedPack(player, mainWand, mainBag);

		ItemStack offWand = player.m_21206_();
		ItemStack offBag = extractBoundBagFromWand(offWand);
		if (!offBag.m_41619_())
			return openNestedPack(player, offWand, offBag);

		return false;
	}

	public static ItemStack extractBoundBagFromWand(ItemStack wandStack) {
		// Uses the same wand and handler checks as wandHoldsBagInstance, so anything returned here
		// passes that identity test.
		if (wandStack == null || wandStack.m_41619_() || !(wandStack.m_41720_() instanceof IWand))
			return ItemStack.f_41583_;
		IItemHandler cap = wandStack.getCapability(ForgeCapabilities.ITEM_HANDLER).orElse(null);
		if (!(cap instanceof SoulUsingItemHandler wandHandler))
			return ItemStack.f_41583_;
		ItemStack focus = wandHandler.getStackInSlot(WAND_FOCUS_SLOT);
		// Returns the live focus stack itself, so later == checks against it still match.
		return focus.m_41720_() instanceof BoundFocusBagItem ? focus : ItemStack.f_41583_;
	}

	private static boolean openNestedPack(ServerPlayer player, ItemStack hostWand, ItemStack bagStack) {
		// The lock is resolved from the wand, not the bag, because the player holds the wand.
		int lockedSlot = resolveLockedPlayerSlot(player, hostWand);
		if (!isNestedBagValid(player, hostWand, bagStack, lockedSlot))
			return false;
		FocusBagItemHandler handler = BoundFocusBagItem.getHandler(bagStack);
		if (handler == null)
			return false;
		// The wand's tag is flipped and the menu resynced only when a stale selection was actually
		// cleared.
		if (reconcileSelectedSlot(bagStack, handler)) {
			markHostWandDirty(hostWand);
			syncHostWandToClient(player, hostWand);
		}

		SimpleMenuProvider provider = new SimpleMenuProvider(
				(id, inv, ignored) -> new BoundFocusPackContainer(id, inv, handler, bagStack, hostWand, lockedSlot),
				bagStack.m_41786_());
		NetworkHooks.openScreen(player, provider, buf -> buf.m_130130_(lockedSlot));
		return true;
	}
}
