// Stand-in for JEI's mezz.jei.api.recipe.IRecipeLookup (other mod's API; only what the mod uses).
package mezz.jei.api.recipe;

import java.util.stream.Stream;

public interface IRecipeLookup<R> {
    Stream<R> get();
}
