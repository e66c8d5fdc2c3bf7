// Stand-in for Minecraft's net.minecraft.world.inventory.ResultContainer (host type; the one stack of a crafting result).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class ResultContainer extends SimpleContainer {
    public ResultContainer() {
        super(1);
    }

    /** The result is taken whole. */
    @Override
    public ItemStack m_7407_(int slot, int amount) {
        return m_8016_(slot);
    }
}
