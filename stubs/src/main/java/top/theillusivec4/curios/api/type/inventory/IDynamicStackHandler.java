// Stand-in for top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler (host/library type; only what the mod uses).
package top.theillusivec4.curios.api.type.inventory;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandlerModifiable;

/**
 * The stacks of one slot type; its size follows the slot count of the type. Each slot also keeps the
 * stack Curios last saw in it, against which its living tick tells a change.
 */
public interface IDynamicStackHandler extends IItemHandlerModifiable {
    ItemStack getPreviousStackInSlot(int slot);

    void setPreviousStackInSlot(int slot, ItemStack stack);
}
