// Stand-in for the Goety mod's com.Polarice3.Goety.common.crafting.ModRecipeSerializer (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.crafting;

import com.Polarice3.Goety.Goety;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModRecipeSerializer {
    public static final DeferredRegister<RecipeSerializer<?>> RECIPE_SERIALIZERS = DeferredRegister.create(ForgeRegistries.RECIPE_SERIALIZERS, Goety.MOD_ID);
    public static final DeferredRegister<RecipeType<?>> RECIPE_TYPES = DeferredRegister.create(new ResourceLocation("minecraft", "recipe_type"), Goety.MOD_ID);

    public static final RegistryObject<RecipeSerializer<RitualRecipe>> RITUAL = RECIPE_SERIALIZERS.register("ritual", () -> RitualRecipe.SERIALIZER);

    public static final RegistryObject<RecipeType<RitualRecipe>> RITUAL_TYPE = RECIPE_TYPES.register("ritual", () -> type("ritual"));
    public static final RegistryObject<RecipeType<PulverizeRecipe>> PULVERIZE_TYPE = RECIPE_TYPES.register("pulverize", () -> type("pulverize"));
    public static final RegistryObject<RecipeType<BrewingRecipe>> BREWING_TYPE = RECIPE_TYPES.register("brewing", () -> type("brewing"));

    private static <T extends Recipe<?>> RecipeType<T> type(String name) {
        return new RecipeType<T>() {
            @Override
            public String toString() {
                return Goety.MOD_ID + ":" + name;
            }
        };
    }
}
