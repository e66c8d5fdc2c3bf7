// Stand-in for JEI's mezz.jei.api.recipe.vanilla.IJeiIngredientInfoRecipe (other mod's API; only what the mod uses).
package mezz.jei.api.recipe.vanilla;

import java.util.List;
import mezz.jei.api.ingredients.ITypedIngredient;
import net.minecraft.network.chat.FormattedText;

/** An information page about some ingredients. */
public interface IJeiIngredientInfoRecipe {
    List<ITypedIngredient<?>> getIngredients();

    List<FormattedText> getDescription();
}
