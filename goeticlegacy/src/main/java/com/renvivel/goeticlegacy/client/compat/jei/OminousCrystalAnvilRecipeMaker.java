/*
 * Builds two JEI anvil entries that share one list of weapons as left input. The forge entry takes
 * the Ominous Crystal as right input, the cleanse entry takes the f_42447_ item stack, and both
 * show the same weapons again as output. The weapon list is built fresh on each getRecipes call
 * and passed to both entries.
 */
package com.renvivel.goeticlegacy.client.compat.jei;

import com.renvivel.goeticlegacy.registries.ModItems;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.recipe.vanilla.IJeiAnvilRecipe;
import mezz.jei.api.recipe.vanilla.IVanillaRecipeFactory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * JEI anvil recipes for Ominous Crystal:
 * <ul>
 *   <li>anvil: Ominous Crystal + representative weapon → colored weapon</li>
 *   <li>anvil: Water Bucket + representative weapon → clean weapon</li>
 * </ul>
 */
public class OminousCrystalAnvilRecipeMaker {
    /**
     * Distinct ids keep the two entries apart in JEI, even though their left inputs and outputs
     * are the same items.
     */
    private static final ResourceLocation FORGE_UID =
            ResourceLocation.parse("goeticlegacy:ominous_crystal_forge");
    private static final ResourceLocation CLEANSE_UID =
            ResourceLocation.parse("goeticlegacy:ominous_crystal_cleanse");

    private OminousCrystalAnvilRecipeMaker() {}

    public static List<IJeiAnvilRecipe> getRecipes(IVanillaRecipeFactory vanillaRecipeFactory) {
        List<ItemStack> weapons = getRepresentativeWeapons();
        if (weapons.isEmpty()) return List.of();
        return List.of(
                makeForgeRecipe(vanillaRecipeFactory, weapons),
                makeCleanseRecipe(vanillaRecipeFactory, weapons)
        );
    }

    private static IJeiAnvilRecipe makeForgeRecipe(IVanillaRecipeFactory factory, List<ItemStack> weapons) {
        ItemStack crystal = new ItemStack(ModItems.OMINOUS_CRYSTAL.get());
        // Outputs come from copyList, a separate list holding the same weapons in the same order
        // as the left inputs, so each input lines up with its matching output.
        return factory.createAnvilRecipe(weapons, List.of(crystal), copyList(weapons), FORGE_UID);
    }

    private static IJeiAnvilRecipe makeCleanseRecipe(IVanillaRecipeFactory factory, List<ItemStack> weapons) {
        ItemStack waterBucket = new ItemStack(Items.f_42447_);
        // Same shape as the forge entry, differing only in the right-hand item and the recipe id.
        return factory.createAnvilRecipe(weapons, List.of(waterBucket), copyList(weapons), CLEANSE_UID);
    }

    private static List<ItemStack> getRepresentativeWeapons() {
        List<ItemStack> list = new ArrayList<>();
        // The five fixed Items entries are always added, so the list holds at least five stacks.
        list.add(new ItemStack(Items.f_42383_));
        list.add(new ItemStack(Items.f_42391_));
        list.add(new ItemStack(Items.f_42385_));
        list.add(new ItemStack(Items.f_42473_));
        list.add(new ItemStack(Items.f_42411_));
        // The Goety wand is looked up by id each time this runs, and it is added only when the
        // lookup returns a non-null item, giving five or six weapons.
        Item goetyWand = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse("goety:dark_wand"));
        if (goetyWand != null) list.add(new ItemStack(goetyWand));
        return list;
    }

    private static List<ItemStack> copyList(List<ItemStack> source) {
        // Each stack is mapped through m_41777_ into a new unmodifiable list, in the same order as
        // the source.
        return source.stream().map(ItemStack::m_41777_).toList();
    }
}
