// Stand-in for JEI's mezz.jei.api.runtime.IJeiRuntime (other mod's API; only what the mod uses).
package mezz.jei.api.runtime;

import mezz.jei.api.recipe.IRecipeManager;

/** JEI once it is running. */
public interface IJeiRuntime {
    IRecipeManager getRecipeManager();

    IIngredientManager getIngredientManager();
}
