/*
 * Declares the mod's recipe serializers in one Forge deferred register under the goeticlegacy
 * namespace; register hands it to the mod event bus, and each RegistryObject resolves only after
 * registration has run.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.recipe.EnigmaticAmuletUpgradeRecipe;
import com.renvivel.goeticlegacy.common.recipe.GoldenDiceConvertRecipe;
import com.renvivel.goeticlegacy.common.recipe.OminousCrystalDyeRecipe;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModRecipes {

    public ModRecipes() {
    }

    public static void register(IEventBus bus) {
        RECIPE_SERIALIZERS.register(bus);
    }


    /**
     * Must stay above the fields that call RECIPE_SERIALIZERS.register, since static fields
     * initialize top to bottom and a later declaration would still be null there.
     */
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "goeticlegacy");

    public static final RegistryObject<RecipeSerializer<OminousCrystalDyeRecipe>> CRYSTAL_DYE = RECIPE_SERIALIZERS.register("crystal_dye", OminousCrystalDyeRecipe.Serializer::new);

    /**
     * The stock serializer suits a recipe with no JSON fields of its own beyond the category; it
     * passes the id and category to the constructor.
     */
    public static final RegistryObject<RecipeSerializer<EnigmaticAmuletUpgradeRecipe>> ENIGMATIC_AMULET_UPGRADE = RECIPE_SERIALIZERS.register(
            "enigmatic_amulet_upgrade",
            () -> new SimpleCraftingRecipeSerializer<>(EnigmaticAmuletUpgradeRecipe::new));

    public static final RegistryObject<RecipeSerializer<GoldenDiceConvertRecipe>> GOLDEN_DICE_CONVERT =
            RECIPE_SERIALIZERS.register("golden_dice_convert", GoldenDiceConvertRecipe.Serializer::new);
}
