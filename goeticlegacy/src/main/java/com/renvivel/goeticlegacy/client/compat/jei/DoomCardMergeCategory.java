/*
 * Builds the JEI page for merging doom cards into the next tier. setRecipe places nine input slots
 * in a 3x3 grid starting at GRID_X/GRID_Y and spaced SLOT_STEP apart. The first two cells hold the
 * sample input cards and the following cells hold one doom bottle per unit of bottleCost, with a
 * single output slot at OUT_X/OUT_Y. draw then paints an arrow between grid and output and a
 * caption naming both tiers, which tierLabel turns into translated text.
 */
package com.renvivel.goeticlegacy.client.compat.jei;

import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.List;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * JEI category for merging doom cards into the next tier: two sample cards and the
 * required doom bottles fill a 3x3 grid, with one output slot to the right.
 */
public final class DoomCardMergeCategory extends AbstractRecipeCategory<DoomCardMergeCategory.Display> {
    /** fromTier / toTier are card tiers; the sample stacks fill the first two grid cells and the output slot. */
    public record Display(int fromTier, int toTier, int bottleCost, List<ItemStack> sampleInputs, List<ItemStack> sampleOutputs) {}

    /**
     * Handed to the superclass so that JEI pairs Display recipes with this category.
     */
    public static final RecipeType<Display> TYPE =
            RecipeType.create("goeticlegacy", "doom_card_merge", Display.class);

    /**
     * The category's drawable area; draw also uses these to center the caption horizontally and
     * place it 10 px above the bottom edge.
     */
    private static final int WIDTH  = 148;
    private static final int HEIGHT = 72;

    private static final int GRID_X = 6;
    private static final int GRID_Y = 4;
    /**
     * Cell i sits at column i % 3 and row i / 3; for example, i = 5 lands at (6 + 2*18, 4 + 1*18)
     * = (42, 22).
     */
    private static final int SLOT_STEP = 18;

    /**
     * OUT_Y equals the middle grid row's y (4 + 18), so the output lines up with that row.
     */
    private static final int OUT_X = 114;
    private static final int OUT_Y = 22;

    private final IDrawable slotBackground;

    public DoomCardMergeCategory(IGuiHelper gui) {
        super(TYPE, Component.translatable("jei.goeticlegacy.doom_card_merge.title"),
                gui.createDrawableItemStack(new ItemStack((ItemLike) ModItems.DOOM_CARD.get())), WIDTH, HEIGHT);
        // Drawn at offset (-1, -1) behind every slot so the frame surrounds the 16 px item.
        this.slotBackground = gui.getSlotDrawable();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, Display recipe, IFocusGroup focuses) {
        // Cells 2 to 8 give seven bottle cells, so a bottleCost above 7 shows only seven bottles.
        // Cells past the cost stay empty but are still added as input slots with a background.
        for (int i = 0; i < 9; i++) {
            int cx = i % 3;
            int cy = i / 3;
            IRecipeSlotBuilder slot = builder.addSlot(RecipeIngredientRole.INPUT, GRID_X + cx * SLOT_STEP, GRID_Y + cy * SLOT_STEP)
                    .setBackground(slotBackground, -1, -1);
            if (i < 2) {
                // Both of the first cells get the whole sampleInputs list, so JEI cycles through
                // the same samples in each.
                slot.addItemStacks(recipe.sampleInputs());
            } else if (i - 2 < recipe.bottleCost()) {
                slot.addItemStack(new ItemStack((ItemLike) ModItems.DOOM_BOTTLE.get()));
            }
        }
        builder.addSlot(RecipeIngredientRole.OUTPUT, OUT_X, OUT_Y)
                .setBackground(slotBackground, -1, -1)
                .addItemStacks(recipe.sampleOutputs());
    }

    @Override
    public void draw(Display recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics graphics, double mouseX, double mouseY) {
        Font font = Minecraft.getInstance().font;

        // Arrow between the 3x3 grid and the output slot.
        final String ARROW = "\u2192";
        int arrowW = font.width(ARROW);
        // Centered on x = 84, between the grid's right edge (6 + 3*18 = 60) and the output slot at
        // 114; OUT_Y + 4 brings the glyph roughly level with the output slot.
        graphics.drawString(font, ARROW, 84 - arrowW / 2,
                OUT_Y + 4, 0xFF5A5248, false);

        // Caption under the recipe area.
        Component caption = Component.translatable("jei.goeticlegacy.doom_card_merge.caption",
                tierLabel(recipe.fromTier()), tierLabel(recipe.toTier()));
        int cw = font.width(caption);
        // When the caption is wider than WIDTH, the centered x goes negative (cw 160 gives (148 -
        // 160) / 2 = -6), so it is pinned at 2 px instead.
        graphics.drawString(font, caption, Math.max(2, (WIDTH - cw) / 2), HEIGHT - 10, 0xFF5A5248, false);
    }

    private static Component tierLabel(int tier) {
        // Only tiers 1 to 5 have their own keys; any other tier uses the shared "other" key with
        // the number passed as an argument.
        if (tier < 1 || tier > 5) return Component.translatable("jei.goeticlegacy.doom_card_merge.tier.other", tier);
        return Component.translatable("jei.goeticlegacy.doom_card_merge.tier." + tier);
    }
}
