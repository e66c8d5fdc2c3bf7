// Stand-in for JEI's mezz.jei.api.helpers.IGuiHelper (other mod's API; only what the mod uses).
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Makes JEI's standard drawables. */
public interface IGuiHelper {
    IDrawable createDrawableItemStack(ItemStack stack);

    IDrawable createDrawableItemLike(ItemLike itemLike);

    IDrawable getSlotDrawable();

    IDrawable getRecipePlusSign();
}
