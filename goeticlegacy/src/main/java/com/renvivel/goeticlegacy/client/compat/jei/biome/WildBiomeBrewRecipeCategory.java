/*
 * Defines a JEI category with a fixed layout: two inputs (a vanilla item and Goety's witch
 * cauldron) lead to two outputs (the guide's brew stack and the wild biome staff), with a plus
 * sign and two arrows between them and a scroll box of guide lines below. makeBiomeBrew builds a
 * brew stack a guide can carry, setRecipe places the slots, createRecipeExtras adds the scroll box
 * and draw paints the connectors.
 */
package com.renvivel.goeticlegacy.client.compat.jei.biome;

import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * JEI category showing the Wild Biome Transmutation recipe:
 *   ingredient + witch cauldron -> transmutation brew -> wild biome staff,
 * plus a scrollbox of guide lines.
 */
public class WildBiomeBrewRecipeCategory extends AbstractRecipeCategory<WildBiomeBrewGuide> {

    public static final ResourceLocation UID =
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wild_biome_brew");
    /**
     * Category type bound to WildBiomeBrewGuide; it is passed to the superclass, so guides
     * registered under it are laid out by this class.
     */
    public static final RecipeType<WildBiomeBrewGuide> TYPE =
            RecipeType.create("goeticlegacy", "wild_biome_brew", WildBiomeBrewGuide.class);

    /**
     * The category area is 176 by 96; the slots, connectors and scroll box are all placed inside
     * it.
     */
    private static final int BG_WIDTH  = 176;
    private static final int BG_HEIGHT = 96;

    private final Font font;
    private final IDrawable plus;

    /** Builds an instance of our custom GasBrew so JEI can render it. */
    public static ItemStack makeBiomeBrew() {
        ItemStack brew = new ItemStack(ForgeRegistries.ITEMS.getValue(
                ResourceLocation.parse("goety:gas_brew")));
        // If GasBrew isn't registered, return an empty stack.
        if (brew.m_41619_()) return ItemStack.f_41583_;
        // Tag layout: a CustomBrew flag, a one-entry CustomBrewEffects list naming the biome
        // transmutation brew at amplifier 0 and duration 1, and a display colour of 0x88CC88.
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("CustomBrew", true);
        CompoundTag effect = new CompoundTag();
        effect.m_128344_("Amplifier", (byte) 0);
        effect.m_128359_("BrewId", "goeticlegacy:biome_transmutation");
        effect.m_128405_("Duration", 1);
        ListTag effects = new ListTag();
        effects.add(effect);
        tag.m_128365_("CustomBrewEffects", effects);
        tag.m_128405_("CustomPotionColor", 0x88CC88);
        // The built tag becomes the stack's whole tag.
        brew.m_41751_(tag);
        return brew;
    }

    public WildBiomeBrewRecipeCategory(IGuiHelper helper) {
        super(TYPE,
                Component.m_237115_("item.goeticlegacy.wild_biome_staff"),
                helper.createDrawableItemLike(ModItems.WILD_BIOME_STAFF.get()),
                BG_WIDTH, BG_HEIGHT);

        // The font is read once here, so the category must be built after the Minecraft client
        // exists.
        this.font = Minecraft.m_91087_().f_91062_;
        this.plus = helper.getRecipePlusSign();
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder,
                          WildBiomeBrewGuide recipe,
                          IFocusGroup focuses) {

        // Slots share row y=4, while draw uses y=6 for the plus and y=9 for the arrows; their x
        // positions 37, 90 and 128 fall between the slots at 10, 64, 102 and 140.
        int topY = 4;

        // Ingredient item.
        builder.addSlot(RecipeIngredientRole.INPUT, 10, topY)
                .addItemStack(new ItemStack(Items.f_42276_));
        // Witch cauldron from Goety.
        builder.addSlot(RecipeIngredientRole.INPUT, 64, topY)
                .addItemStack(new ItemStack(
                        ForgeRegistries.ITEMS.getValue(
                                ResourceLocation.parse("goety:witch_cauldron"))));

        // Output: transmutation brew + finished staff.
        builder.addSlot(RecipeIngredientRole.OUTPUT, 102, topY)
                .addItemStack(recipe.getBrew());
        builder.addSlot(RecipeIngredientRole.OUTPUT, 140, topY)
                .addItemStack(new ItemStack(ModItems.WILD_BIOME_STAFF.get()));
    }

    /**
     * The box is 164 wide and 66 tall at (6, 26), spanning x 6 to 170 and y 26 to 92 inside the
     * 176 by 96 area; the lines are copied into a new list rather than handing over the guide's
     * own list.
     */
    @Override
    public void createRecipeExtras(IRecipeExtrasBuilder builder,
                                   WildBiomeBrewGuide recipe,
                                   IFocusGroup focuses) {
        // Scrollbox of guide lines below the slots.
        builder.addScrollBoxWidget(164, 66, 6, 26)
                .setContents(new ArrayList<>(recipe.getLines()));
    }

    @Override
    public void draw(WildBiomeBrewGuide recipe, IRecipeSlotsView slots,
                     GuiGraphics g, double mouseX, double mouseY) {
        int topY = 6;

        plus.draw(g, 37, topY);
        // Arrows are drawn in opaque grey (alpha byte 0xFF) without a shadow.
        g.m_280056_(font, "\u2192", 90,  topY + 3, 0xFF666666, false);   // brewing arrow
        g.m_280056_(font, "\u2192", 128, topY + 3, 0xFF666666, false);   // staff arrow
    }
}
