// Stand-in for Forge's net.minecraftforge.items.IItemHandlerModifiable (host type; an item handler whose slots can be set).
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandlerModifiable extends IItemHandler {
    void setStackInSlot(int slot, ItemStack stack);
}
