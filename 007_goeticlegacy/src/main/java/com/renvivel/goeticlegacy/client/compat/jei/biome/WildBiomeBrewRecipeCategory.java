/*
 * Builds a JEI page that presents the Wild Biome Staff as the product of a brewing setup: two
 * input items, a brew and the staff as outputs, with a plus sign and arrows drawn between the
 * slots and the recipe's guide lines shown in a scroll box. setRecipe places the slots,
 * createRecipeExtras adds the scroll box, and draw paints the connectors in the gaps between the
 * slot positions. makeBiomeBrew is a static helper that builds the single-effect goety:gas_brew
 * stack with NBT.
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
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.registries.ForgeRegistries;

public class WildBiomeBrewRecipeCategory extends AbstractRecipeCategory<WildBiomeBrewGuide> {
	public static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("goeticlegacy", "wild_biome_brew");
	public static final RecipeType<WildBiomeBrewGuide> TYPE = RecipeType.create("goeticlegacy", "wild_biome_brew", WildBiomeBrewGuide.class);

	private static final int BG_WIDTH = 176;
	private static final int BG_HEIGHT = 96;

	/**
	 * Captured once when the category is constructed, so the client instance must already exist at
	 * that point.
	 */
	private final Font font = Minecraft.m_91087_().f_91062_;
	private final IDrawable plus;

	/**
	 * Writes a CustomBrew tag holding one effect entry (goeticlegacy:biome_transmutation,
	 * amplifier 0, duration 1) plus a custom colour of 0x88CC88, then attaches it to the stack.
	 */
	public static ItemStack makeBiomeBrew() {
		ItemStack brew = new ItemStack((ItemLike) ForgeRegistries.ITEMS.getValue(ResourceLocation.parse("goety:gas_brew")));
		// If this check on the looked-up stack passes, the method returns the shared constant
		// stack with no tag, so callers must handle that result as well as the tagged brew.
		if (brew.m_41619_())
			return ItemStack.f_41583_;

		CompoundTag tag = new CompoundTag();
		tag.m_128379_("CustomBrew", true);
		CompoundTag entry = new CompoundTag();
		entry.m_128344_("Amplifier", (byte) 0);
		entry.m_128359_("BrewId", "goeticlegacy:biome_transmutation");
		entry.m_128405_("Duration", 1);
		ListTag effects = new ListTag();
		effects.add(entry);
		tag.m_128365_("CustomBrewEffects", effects);
		tag.m_128405_("CustomPotionColor", 0x88CC88);
		brew.m_41751_(tag);
		return brew;
	}

	public WildBiomeBrewRecipeCategory(IGuiHelper guiHelper) {
		super(TYPE, Component.m_237115_("item.goeticlegacy.wild_biome_staff"), guiHelper.createDrawableItemLike((ItemLike) ModItems.WILD_BIOME_STAFF.get()), BG_WIDTH, BG_HEIGHT);
		this.plus = guiHelper.getRecipePlusSign();
	}

	@Override
	public void setRecipe(IRecipeLayoutBuilder builder, WildBiomeBrewGuide recipe, IFocusGroup focuses) {
		int y = 4;
		// All four slots share y = 4 and sit at x = 10, 64, 102 and 140; draw places its
		// connectors in the gaps between these positions.
		builder.addSlot(RecipeIngredientRole.INPUT, 10, y).addItemStack(new ItemStack(Items.f_42276_));
		builder.addSlot(RecipeIngredientRole.INPUT, 64, y).addItemStack(new ItemStack((ItemLike) ForgeRegistries.ITEMS.getValue(ResourceLocation.parse("goety:witch_cauldron"))));
		// The brew is taken from each guide rather than from makeBiomeBrew, so different guides
		// can show different brews.
		builder.addSlot(RecipeIngredientRole.OUTPUT, 102, y).addItemStack(recipe.getBrew());
		builder.addSlot(RecipeIngredientRole.OUTPUT, 140, y).addItemStack(new ItemStack((ItemLike) ModItems.WILD_BIOME_STAFF.get()));
	}

	@Override
	public void createRecipeExtras(IRecipeExtrasBuilder builder, WildBiomeBrewGuide recipe, IFocusGroup focuses) {
		// A 164-by-66 box at (6, 26) sits below the slot row; the list is copied into a new
		// ArrayList before it is handed to the widget.
		builder.addScrollBoxWidget(164, 66, 6, 26).setContents(new ArrayList<>(recipe.getLines()));
	}

	@Override
	public void draw(WildBiomeBrewGuide recipe, IRecipeSlotsView slots, GuiGraphics graphics, double mouseX, double mouseY) {
		// With y = 6 the plus sits at x 37 between the first two slots, and the arrows drawn at y
		// 9 sit at x 90 and 128, between the cauldron and brew slots and between the brew and
		// staff slots.
		int y = 6;
		this.plus.draw(graphics, 37, y);
		graphics.m_280056_(font, "→", 90, y + 3, 0xFF666666, false);
		graphics.m_280056_(font, "→", 128, y + 3, 0xFF666666, false);
	}
}
