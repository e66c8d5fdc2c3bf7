// Stand-in for JEI's mezz.jei.api.gui.builder.IIngredientAcceptor (other mod's API; only what the mod uses).
package mezz.jei.api.gui.builder;

import java.util.List;
import net.minecraft.world.item.ItemStack;

/** Takes the ingredients of a slot. */
public interface IIngredientAcceptor<THIS extends IIngredientAcceptor<THIS>> {
    THIS addItemStacks(List<ItemStack> itemStacks);

    THIS addItemStack(ItemStack itemStack);
}
