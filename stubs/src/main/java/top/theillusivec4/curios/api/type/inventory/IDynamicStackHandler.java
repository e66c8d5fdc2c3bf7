// Stand-in for top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler (host/library type; only what the mod uses).
package top.theillusivec4.curios.api.type.inventory;

import net.minecraftforge.items.IItemHandlerModifiable;

/** The stacks of one slot type; its size follows the slot count of the type. */
public interface IDynamicStackHandler extends IItemHandlerModifiable {
}
