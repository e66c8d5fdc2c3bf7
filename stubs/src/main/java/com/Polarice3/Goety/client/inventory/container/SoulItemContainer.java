// Stand-in for the Goety mod's com.Polarice3.Goety.client.inventory.container.SoulItemContainer (other mod; only what this add-on uses).
package com.Polarice3.Goety.client.inventory.container;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.SlotItemHandler;

/** The wand menu: one slot holding the wand's focus. */
public class SoulItemContainer extends AbstractContainerMenu {
    private final ItemStack stack;

    public SoulItemContainer(int containerId, Inventory playerInventory, IItemHandler handler, ItemStack stack) {
        super(null, containerId);
        this.stack = stack;
        this.m_38897_(new SlotItemHandler(handler, 0, 80, 20));
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }

    @Override
    public boolean m_6875_(Player player) {
        return !this.stack.m_41619_();
    }
}
