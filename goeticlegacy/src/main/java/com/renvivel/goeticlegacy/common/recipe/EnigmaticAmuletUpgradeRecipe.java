/*
 * Crafting recipe that turns a Jade or Marble enigmatic amulet into the ascension amulet when the
 * amulet sits in the centre of an exact 3×3 pattern. Matching and assembly both first check that
 * the ascension amulet is enabled and that each slot holds its item. Items in the enigmaticlegacy
 * namespace are looked up by id and treated as absent when the lookup gives null or air. The
 * result carries the source amulet's tag without the starter claim owner key, plus an origin tag
 * naming the source item's registry id. The ingredient list mirrors the same slot order for
 * display.
 */
package com.renvivel.goeticlegacy.common.recipe;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModRecipes;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EnigmaticAmuletUpgradeRecipe extends CustomRecipe {
	private static final ResourceLocation ASTRAL_DUST =
			id("enigmaticlegacy", "astral_dust");
	private static final ResourceLocation ETHERIUM_INGOT =
			id("enigmaticlegacy", "etherium_ingot");
	private static final ResourceLocation COSMIC_HEART =
			id("enigmaticlegacy", "cosmic_heart");
	private static final ResourceLocation ASCENSION_AMULET =
			id("enigmaticlegacy", "ascension_amulet");
	public static final String ORIGIN_TAG = "goeticlegacy:amulet_origin";

	public EnigmaticAmuletUpgradeRecipe(ResourceLocation id,
			CraftingBookCategory category) {
		super(id, category);
	}

	@Override
	public boolean m_5818_(CraftingContainer container, Level level) {
		// A grid matches only if the ascension amulet is enabled and the exact pattern is present.
		return canCraftAscension() && matchesPattern(container);
	}

	@Override
	public ItemStack m_5874_(CraftingContainer container, RegistryAccess registryAccess) {
		// Assembly repeats the match checks, so any grid that does not match yields an empty
		// stack.
		if (!canCraftAscension() || !matchesPattern(container))
			return ItemStack.f_41583_;
		Item ascension = ForgeRegistries.ITEMS.getValue(ASCENSION_AMULET);
		if (ascension == null || ascension == Items.f_41852_)
			return ItemStack.f_41583_;
		ItemStack result = new ItemStack(ascension);
		// Slot 4 is the centre of the row-major 3×3 grid, where the source amulet sits.
		ItemStack source = container.m_8020_(4);
		var sourceId = ForgeRegistries.ITEMS.getKey(source.m_41720_());
		if (sourceId == null)
			return ItemStack.f_41583_;
		// The source tag is copied so the ingredient stack is not changed. It starts empty when
		// the source has no tag.
		var tag = source.m_41783_() == null ? new CompoundTag()
				: source.m_41783_().m_6426_();
		tag.m_128473_("goeticlegacy:starter_claim_owner");
		// For example, a centre Jade amulet yields an ascension amulet whose origin tag holds that
		// amulet's registry id, with its other tag entries kept.
		tag.m_128359_(ORIGIN_TAG, sourceId.toString());
		result.m_41751_(tag);
		return result;
	}

	@Override
	public ItemStack m_8043_(RegistryAccess registryAccess) {
		if (!canCraftAscension())
			return ItemStack.f_41583_;
		var ascension = ForgeRegistries.ITEMS.getValue(ASCENSION_AMULET);
		// The lookup may give air as well as null, so both mean the item is missing.
		return ascension == null || ascension == Items.f_41852_ ? ItemStack.f_41583_
				: new ItemStack(ascension);
	}

	@Override
	public NonNullList<Ingredient> m_7527_() {
		// The first argument is the list's default element. The nine after it are the slots in
		// row-major order, matching matchesPattern, and any missing item shows as an empty
		// ingredient.
		return NonNullList.m_122783_(Ingredient.f_43901_,
				Ingredient.m_43929_(Items.f_151049_), ingredient(ASTRAL_DUST),
				Ingredient.m_43929_(Items.f_151049_), ingredient(ETHERIUM_INGOT),
				Ingredient.m_43929_(ModItems.ENIGMATIC_AMULET_JADE.get(),
						ModItems.ENIGMATIC_AMULET_MARBLE.get()), ingredient(ETHERIUM_INGOT),
				Ingredient.m_43929_(Items.f_42735_), ingredient(COSMIC_HEART),
				Ingredient.m_43929_(Items.f_42735_));
	}

	@Override
	public boolean m_8004_(int width, int height) {
		// Any grid of at least 3×3 is accepted here, but matching itself requires a grid of
		// exactly 3×3.
		return width >= 3 && height >= 3;
	}

	@Override
	public RecipeSerializer<?> m_7707_() {
		return ModRecipes.ENIGMATIC_AMULET_UPGRADE.get();
	}

	private static boolean canCraftAscension() {
		return EnigmaticLegacyHelper.isItemEnabledInLegacy(ASCENSION_AMULET);
	}

	private static boolean matchesPattern(CraftingContainer container) {
		// Only an exactly 3×3 grid can match, so slot indices 0 to 8 map the rows from top to
		// bottom.
		if (container.m_39347_() != 3 || container.m_39346_() != 3)
			return false;
		return is(container, 0, Items.f_151049_) && is(container, 1, ASTRAL_DUST)
				&& is(container, 2, Items.f_151049_) && is(container, 3, ETHERIUM_INGOT)
				&& isAddonAmulet(container.m_8020_(4)) && is(container, 5, ETHERIUM_INGOT)
				&& is(container, 6, Items.f_42735_) && is(container, 7, COSMIC_HEART)
				&& is(container, 8, Items.f_42735_);
	}

	private static boolean is(CraftingContainer container, int slot, Item item) {
		return container.m_8020_(slot).m_150930_(item);
	}

	private static boolean is(CraftingContainer container, int slot, ResourceLocation itemId) {
		var item = ForgeRegistries.ITEMS.getValue(itemId);
		// An id that resolves to nothing or to air never matches, so the recipe fails while that
		// item is not registered.
		return item != null && item != Items.f_41852_ && container.m_8020_(slot).m_150930_(item);
	}

	private static Ingredient ingredient(ResourceLocation itemId) {
		var item = ForgeRegistries.ITEMS.getValue(itemId);
		return item == null || item == Items.f_41852_ ? Ingredient.f_43901_
				: Ingredient.m_43929_(item);
	}

	private static boolean isAddonAmulet(ItemStack stack) {
		return stack.m_150930_(ModItems.ENIGMATIC_AMULET_JADE.get())
				|| stack.m_150930_(ModItems.ENIGMATIC_AMULET_MARBLE.get());
	}

	private static ResourceLocation id(String namespace, String path) {
		return ResourceLocation.fromNamespaceAndPath(namespace, path);
	}
}
