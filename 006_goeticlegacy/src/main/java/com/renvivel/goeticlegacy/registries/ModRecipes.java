/*
 * Registers the single custom recipe serializer, for OminousCrystalDyeRecipe, under
 * goeticlegacy:crystal_dye, and exposes register so the mod event bus can create it at
 * registration time.
 */
package com.renvivel.goeticlegacy.registries;

import com.renvivel.goeticlegacy.common.recipe.OminousCrystalDyeRecipe;

import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModRecipes {
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, "goeticlegacy");

    /**
     * Recipe JSON files refer to this serializer by its id, goeticlegacy:crystal_dye. A new
     * Serializer is built only when the register supplies it.
     */
    public static final RegistryObject<RecipeSerializer<OminousCrystalDyeRecipe>> CRYSTAL_DYE =
            RECIPE_SERIALIZERS.register("crystal_dye", OminousCrystalDyeRecipe.Serializer::new);

    public static void register(IEventBus modBus) {
        RECIPE_SERIALIZERS.register(modBus);
    }
}
