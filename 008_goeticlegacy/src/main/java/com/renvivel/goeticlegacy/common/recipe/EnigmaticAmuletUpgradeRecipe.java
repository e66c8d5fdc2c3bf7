/*
 * Defines a shaped 3x3 crafting recipe that turns a jade or marble addon amulet into the ascension
 * amulet from the enigmaticlegacy namespace. matches and assemble both require canCraftAscension
 * and matchesPattern, and assemble rechecks them because it can be reached on its own. Items from
 * the other namespace are looked up by id in ForgeRegistries at call time, and an id that does not
 * resolve makes the check fail or the ingredient fall back. assemble carries the centre amulet's
 * tag over to the result, drops the starter claim key and stamps the source item id under
 * ORIGIN_TAG.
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
    /**
     * These ids are resolved on each use rather than at class load, so the class loads even when
     * that namespace's items are absent.
     */
    private static final ResourceLocation ASTRAL_DUST = id("enigmaticlegacy", "astral_dust");
    private static final ResourceLocation ETHERIUM_INGOT = id("enigmaticlegacy", "etherium_ingot");
    private static final ResourceLocation COSMIC_HEART = id("enigmaticlegacy", "cosmic_heart");
    private static final ResourceLocation ASCENSION_AMULET = id("enigmaticlegacy", "ascension_amulet");
    /**
     * Public key under which assemble stores the registry id of the amulet that was upgraded.
     */
    public static final String ORIGIN_TAG = "goeticlegacy:amulet_origin";

    public EnigmaticAmuletUpgradeRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    public boolean matches(CraftingContainer container, Level level) {
        return canCraftAscension() && matchesPattern(container);
    }

    public ItemStack assemble(CraftingContainer container, RegistryAccess registryAccess) {
        // Rechecked here because assemble may be called without a preceding matches call; failure
        // returns the same stack as every other failure path.
        if (!canCraftAscension() || !matchesPattern(container)) return ItemStack.f_41583_;
        Item ascensionAmulet = ForgeRegistries.ITEMS.getValue(ASCENSION_AMULET);
        // An unresolved id can come back as null or as the registry's fallback f_41852_, so both
        // count as missing.
        if (ascensionAmulet == null || ascensionAmulet == Items.f_41852_) return ItemStack.f_41583_;
        ItemStack result = new ItemStack(ascensionAmulet);
        // Slot 4 is the centre of the 3x3 grid, which matchesPattern has already required to hold
        // a jade or marble amulet.
        ItemStack source = container.m_8020_(4);
        ResourceLocation sourceId = ForgeRegistries.ITEMS.getKey(source.m_41720_());
        if (sourceId == null) return ItemStack.f_41583_;
        // The result starts from the source's own tag, or from a new CompoundTag when the source
        // has none, so other data on the amulet survives the upgrade.
        CompoundTag tag = source.m_41783_() == null ? new CompoundTag() : source.m_41783_().m_6426_();
        tag.m_128473_("goeticlegacy:starter_claim_owner");
        // The full id string is stored, so the result records which of the two amulet variants it
        // came from.
        tag.m_128359_(ORIGIN_TAG, sourceId.toString());
        result.m_41751_(tag);
        return result;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        // Only the ascension-amulet gate is checked here; with no grid to inspect, this yields a
        // plain result with no tag.
        if (!canCraftAscension()) return ItemStack.f_41583_;
        Item ascensionAmulet = ForgeRegistries.ITEMS.getValue(ASCENSION_AMULET);
        return ascensionAmulet == null || ascensionAmulet == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(ascensionAmulet);
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        // The first argument is the list's default element; the nine that follow mirror
        // matchesPattern's slot order row by row, and the centre accepts either amulet.
        return NonNullList.m_122783_(Ingredient.f_43901_,
                Ingredient.m_43929_(Items.f_151049_), ingredient(ASTRAL_DUST), Ingredient.m_43929_(Items.f_151049_),
                ingredient(ETHERIUM_INGOT), Ingredient.m_43929_(ModItems.ENIGMATIC_AMULET_JADE.get(), ModItems.ENIGMATIC_AMULET_MARBLE.get()), ingredient(ETHERIUM_INGOT),
                Ingredient.m_43929_(Items.f_42735_), ingredient(COSMIC_HEART), Ingredient.m_43929_(Items.f_42735_));
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // Any grid of at least 3x3 passes this, but matchesPattern still demands exactly 3 by 3.
        return width >= 3 && height >= 3;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipes.ENIGMATIC_AMULET_UPGRADE.get();
    }

    private static boolean canCraftAscension() {
        // Gates matching, assembly and the shown result on the helper's verdict for the ascension
        // amulet id.
        return EnigmaticLegacyHelper.isItemEnabledInLegacy(ASCENSION_AMULET);
    }

    private static boolean matchesPattern(CraftingContainer container) {
        // Exactly 3 by 3 is required, because the slot indices 0 to 8 below assume a three-wide
        // row layout.
        if (container.m_39347_() != 3 || container.m_39346_() != 3) return false;
        return is(container, 0, Items.f_151049_) && is(container, 1, ASTRAL_DUST) && is(container, 2, Items.f_151049_)
                && is(container, 3, ETHERIUM_INGOT) && isAddonAmulet(container.m_8020_(4)) && is(container, 5, ETHERIUM_INGOT)
                && is(container, 6, Items.f_42735_) && is(container, 7, COSMIC_HEART) && is(container, 8, Items.f_42735_);
    }

    private static boolean is(CraftingContainer container, int slot, Item item) {
        return container.m_8020_(slot).m_150930_(item);
    }

    private static boolean is(CraftingContainer container, int slot, ResourceLocation itemId) {
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        // Rejecting the fallback item stops an unregistered id from matching whatever the slot
        // holds as that fallback.
        return item != null && item != Items.f_41852_ && container.m_8020_(slot).m_150930_(item);
    }

    private static Ingredient ingredient(ResourceLocation itemId) {
        Item item = ForgeRegistries.ITEMS.getValue(itemId);
        // A missing item shows as the default ingredient, so the displayed grid keeps nine
        // entries.
        return item == null || item == Items.f_41852_ ? Ingredient.f_43901_ : Ingredient.m_43929_(item);
    }

    private static boolean isAddonAmulet(ItemStack stack) {
        return stack.m_150930_(ModItems.ENIGMATIC_AMULET_JADE.get()) || stack.m_150930_(ModItems.ENIGMATIC_AMULET_MARBLE.get());
    }

    private static ResourceLocation id(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }

    @Override
    public ItemStack m_5874_(CraftingContainer container, RegistryAccess access) {
        // Delegates, so both entry points run the same checks.
        return assemble(container, access);
    }

    @Override
    public boolean m_5818_(CraftingContainer container, Level level) {
        // Delegates to matches so the gate and the pattern check stay in one place.
        return matches(container, level);
    }
}
