// Stand-in for JEI's mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory (other mod's API; only what the mod uses).
package mezz.jei.api.recipe.vanilla;

import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IVanillaRecipeFactory {
    IJeiAnvilRecipe createAnvilRecipe(List<ItemStack> leftInputs, List<ItemStack> rightInputs, List<ItemStack> outputs,
            ResourceLocation uid);
}
