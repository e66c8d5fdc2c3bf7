/*
 * Holds one JEI information page whose text is a translation filled with arguments computed from
 * the current LootDisplaySnapshot each time the description is requested, so a snapshot that
 * arrives after registration still shows.
 */
package com.renvivel.goeticlegacy.client.compat.jei;

import com.renvivel.goeticlegacy.loot.LootDisplaySnapshot;

import java.util.List;
import java.util.function.Function;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.vanilla.IJeiIngredientInfoRecipe;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

public record LootInformationRecipe(List<ITypedIngredient<?>> ingredients, String key,
                                    Function<LootDisplaySnapshot, Object[]> arguments)
        implements IJeiIngredientInfoRecipe {
    /**
     * Copies the list, so later changes to the caller's list do not alter the page.
     */
    public LootInformationRecipe {
        ingredients = List.copyOf(ingredients);
    }

    @Override
    public List<ITypedIngredient<?>> getIngredients() {
        return ingredients;
    }

    @Override
    public List<FormattedText> getDescription() {
        return List.of(Component.m_237110_(key, arguments.apply(LootJeiState.values())));
    }
}
