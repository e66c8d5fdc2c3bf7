// Stand-in for the Goety mod's com.Polarice3.Goety.common.crafting.PulverizeRecipe (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class PulverizeRecipe implements Recipe<Container> {
    private final ResourceLocation id;
    public final Ingredient ingredient;
    private final Block blockResult;
    private final ItemStack result;

    public PulverizeRecipe(ResourceLocation id, Ingredient ingredient, Block blockResult, ItemStack result) {
        this.id = id;
        this.ingredient = ingredient;
        this.blockResult = blockResult;
        this.result = result;
    }

    public Block getBlockResult() {
        return this.blockResult;
    }

    @Override
    public ResourceLocation m_6423_() {
        return this.id;
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return this.ingredient.test(container.m_8020_(0));
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
        return this.result.m_41777_();
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return true;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return this.result;
    }

    // Pulverize recipes come from data packs, which the stand-in does not ship a reader for.
    @Override
    public RecipeSerializer<?> m_7707_() {
        return null;
    }

    @Override
    public RecipeType<?> m_6671_() {
        return ModRecipeSerializer.PULVERIZE_TYPE.get();
    }
}
