/*
 * Draws one translated label in grey, centred across a 176-pixel area at y 18, over each ritual
 * recipe whose id passes matches. For any other recipe, draw returns before touching the font or
 * the language lookup.
 */
package com.renvivel.goeticlegacy.client.compat.jei;

import com.Polarice3.Goety.common.crafting.RitualRecipe;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.category.extensions.IRecipeCategoryDecorator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/**
 * Ritual decorator that draws centered text when the displayed recipe matches a target
 * ResourceLocation, or, with includeVariants, a same-namespace recipe whose path is the
 * target path followed by an underscore suffix.
 */
public class SimpleRitualDecorator implements IRecipeCategoryDecorator<RitualRecipe> {
    /**
     * The label is centred against this fixed width, not the category's actual width.
     */
    private static final int BG_WIDTH = 176;

    private final ResourceLocation targetRecipe;
    private final String langKey;
    /**
     * When false, only the exact target id matches.
     */
    private final boolean includeVariants;

    public SimpleRitualDecorator(ResourceLocation targetRecipe, String langKey) {
        this(targetRecipe, langKey, false);
    }

    public SimpleRitualDecorator(ResourceLocation targetRecipe, String langKey, boolean includeVariants) {
        this.targetRecipe = targetRecipe;
        this.langKey = langKey;
        this.includeVariants = includeVariants;
    }

    @Override
    public void draw(RitualRecipe recipe, IRecipeCategory<RitualRecipe> recipeCategory,
                     IRecipeSlotsView recipeSlotsView, GuiGraphics guiGraphics,
                     double mouseX, double mouseY) {
        if (!matches(recipe.m_6423_())) return;
        Font font = Minecraft.m_91087_().f_91062_;
        String text = I18n.m_118938_(langKey);
        // If the font measure for the text is 76, then x = (176 - 76) / 2 = 50. Text wider than
        // 176 gives a negative x.
        int x = (BG_WIDTH - font.m_92895_(text)) / 2;
        guiGraphics.m_280056_(font, text, x, 18, 0x666666, false);
    }

    private boolean matches(ResourceLocation recipeId) {
        // Example: with target goeticlegacy:ritual/echo_upgrade and variants on,
        // goeticlegacy:ritual/echo_upgrade_2 matches. goeticlegacy:ritual/echo_upgraded does not
        // match, because the underscore is required, and neither does the same path under another
        // namespace.
        return targetRecipe.equals(recipeId)
                || (includeVariants && targetRecipe.m_135827_().equals(recipeId.m_135827_())
                    && recipeId.m_135815_().startsWith(targetRecipe.m_135815_() + "_"));
    }
}
