/*
 * Shows a scroll's single die slot above the player's inventory and hotbar. The die is read from
 * the scroll into a one-slot container, and a listener on the server writes any change back with
 * GoldenScrollItem.storeDie. The inventory slot holding the scroll cannot be taken from, placed
 * into, clicked or swapped. The menu stays valid only while that exact scroll remains at inventory
 * index 0 to 8 or at index 40.
 */
package com.renvivel.goeticlegacy.common.goldenscroll;

import com.renvivel.goeticlegacy.common.dice.GoldenDiceStacks;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GoldenScrollItem;
import com.renvivel.goeticlegacy.registries.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public final class GoldenScrollMenu extends AbstractContainerMenu {
    private final Inventory inventory;
    private final ItemStack scroll;
    private final int sourceSlot;

    public GoldenScrollMenu(final int containerId, final Inventory inventory, final FriendlyByteBuf data) {
        this(containerId, inventory, ItemStack.f_41583_, data.m_130242_());
    }

    public GoldenScrollMenu(final int containerId, final Inventory inventory,
                            final ItemStack scroll, final int sourceSlot) {
        super((MenuType<?>) ModMenus.GOLDEN_SCROLL.get(), containerId);
        this.inventory = inventory;
        this.scroll = scroll;
        this.sourceSlot = sourceSlot;
        final SimpleContainer contents = new SimpleContainer(1);
        contents.m_6836_(0, GoldenScrollItem.die(scroll));
        // Only the server writes the die back into the scroll.
        contents.m_19164_(changed -> {
            if (!inventory.f_35978_.m_9236_().f_46443_ && this.m_6875_(inventory.f_35978_)) {
                GoldenScrollItem.storeDie(scroll, changed.m_8020_(0));
                inventory.m_6596_();
            }
        });
        // Accepts only stacks that GoldenDiceStacks.isRelicDie approves, and m_6641_ caps the slot
        // at one item.
        m_38897_(new Slot(contents, 0, 80, 13) {
            @Override
            public boolean m_5857_(final ItemStack stack) { return GoldenDiceStacks.isRelicDie(stack); }
            @Override
            public int m_6641_() { return 1; }
        });

        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                // Menu slots 1 to 27 show inventory indices 9 to 35, and menu slots 28 to 36 show
                // indices 0 to 8.
                addPlayerSlot(column + row * 9 + 9, 8 + column * 18, 68 + row * 18);
            }
        }
        for (int column = 0; column < 9; column++) addPlayerSlot(column, 8 + column * 18, 127);
    }

    private void addPlayerSlot(final int slot, final int x, final int y) {
        m_38897_(new Slot(this.inventory, slot, x, y) {
            @Override
            public boolean m_8010_(final Player player) { return this.f_40219_ != sourceSlot; }
            @Override
            public boolean m_5857_(final ItemStack stack) { return this.f_40219_ != sourceSlot; }
        });
    }

    @Override
    public boolean m_6875_(final Player player) {
        // Unlike the bag menu, this also requires m_5833_ to be false and limits the source to
        // indices 0 to 8 or 40.
        return player.m_9236_().f_46443_ || player.m_6084_() && !player.m_5833_()
                && (this.sourceSlot >= 0 && this.sourceSlot < 9 || this.sourceSlot == 40)
                && this.inventory.m_8020_(this.sourceSlot) == this.scroll
                && this.scroll.m_41720_() instanceof GoldenScrollItem;
    }

    @Override
    public void m_150399_(final int slot, final int button, final ClickType clickType, final Player player) {
        // Index 4 maps to menu slot 32. Index 40 gives -1 because no menu slot shows it, which
        // leaves only the SWAP check in force.
        final int lockedMenuSlot = this.sourceSlot < 9 ? 28 + this.sourceSlot : -1;
        if (m_6875_(player) && (slot != lockedMenuSlot || lockedMenuSlot < 0)
                && (clickType != ClickType.SWAP || button != this.sourceSlot)) {
            super.m_150399_(slot, button, clickType, player);
        }
    }

    @Override
    public ItemStack m_7648_(final Player player, final int index) {
        if (!m_6875_(player) || index < 0 || index >= this.f_38839_.size()) return ItemStack.f_41583_;

        final Slot menuSlot = this.f_38839_.get(index);
        // An empty slot or the locked scroll slot moves nothing and returns empty.
        if (!menuSlot.m_6657_() || !menuSlot.m_8010_(player)) return ItemStack.f_41583_;

        final ItemStack source = menuSlot.m_7993_();
        final ItemStack before = source.m_41777_();
        // The die slot sends its stack to player slots 1 onward with the reverse flag set. Any
        // player slot sends only into slot 0, which takes a single relic die.
        final boolean moved = index == 0
                ? m_38903_(source, 1, this.f_38839_.size(), true)
                : m_38903_(source, 0, 1, false);
        if (!moved) return ItemStack.f_41583_;

        if (source.m_41619_()) menuSlot.m_269060_(ItemStack.f_41583_);
        else menuSlot.m_6654_();
        menuSlot.m_142406_(player, source);
        // Returns a copy of the stack as it stood before the move.
        return before;
    }
}
