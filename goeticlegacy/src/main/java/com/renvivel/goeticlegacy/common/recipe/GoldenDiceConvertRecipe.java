/*
 * Shapeless crafting recipe that carries data from the first non-empty input onto its output. The
 * result built by ShapelessRecipe receives that input's tag, and then a positive doom value
 * through GoldenDiceStacks. Its Serializer parses and writes with the serializer in
 * RecipeSerializer.f_44077_ and rewraps the parsed recipe in this subclass, so the JSON and
 * network formats match the base shapeless format.
 */
package com.renvivel.goeticlegacy.common.recipe;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.common.dice.GoldenDiceStacks;
import com.renvivel.goeticlegacy.registries.ModRecipes;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.ShapelessRecipe;

public final class GoldenDiceConvertRecipe extends ShapelessRecipe {

  public GoldenDiceConvertRecipe(
      ResourceLocation id,
      String group,
      CraftingBookCategory category,
      ItemStack result,
      NonNullList<Ingredient> ingredients) {
    super(id, group, category, result, ingredients);
  }

  @Override
  public ItemStack m_5874_(CraftingContainer container, RegistryAccess registryAccess) {
    // Item and count come from the recipe definition; the loop below only changes the data on that
    // stack.
    ItemStack stack = super.m_5874_(container, registryAccess);
    for (int i = 0; i < container.m_6643_(); i++) {
      ItemStack slot = container.m_8020_(i);
      if (slot.m_41619_()) {
        continue;
      }
      CompoundTag tag = slot.m_41783_();
      // Only a tag that exists and has entries is carried across; a null or empty tag leaves the
      // result as super built it.
      if (tag != null && !tag.m_128456_()) {
        stack.m_41751_(tag.m_6426_());
      }
      // Doom is set after the tag copy, so the copy cannot overwrite it; a value of zero or below
      // leaves the result alone.
      int doom = GoldenDiceStacks.doom(slot);
      if (doom > 0) {
        GoldenDiceStacks.setDoom(stack, doom);
      }
      // Only the first non-empty slot is read; the later inputs never affect the result.
      break;
    }
    return stack;
  }

  @Override
  public RecipeSerializer<?> m_7707_() {
    // Returning this subclass's serializer keeps the recipe round-tripping through Serializer
    // rather than the base one.
    return ModRecipes.GOLDEN_DICE_CONVERT.get();
  }

  public static final class Serializer implements RecipeSerializer<GoldenDiceConvertRecipe> {

    @Override
    public GoldenDiceConvertRecipe m_6729_(ResourceLocation id, JsonObject json) {
      // Both readers parse with the base serializer and rebuild from its id, group, category,
      // result and ingredients. The result is fetched with RegistryAccess.f_243945_ and passed
      // through m_41777_.
      ShapelessRecipe base = RecipeSerializer.f_44077_.m_6729_(id, json);
      return new GoldenDiceConvertRecipe(
          id,
          base.m_6076_(),
          base.m_245232_(),
          base.m_8043_(RegistryAccess.f_243945_).m_41777_(),
          base.m_7527_());
    }

    @Override
    public GoldenDiceConvertRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
      ShapelessRecipe base = RecipeSerializer.f_44077_.m_8005_(id, buf);
      return new GoldenDiceConvertRecipe(
          id,
          base.m_6076_(),
          base.m_245232_(),
          base.m_8043_(RegistryAccess.f_243945_).m_41777_(),
          base.m_7527_());
    }

    @Override
    public void m_6178_(FriendlyByteBuf buf, GoldenDiceConvertRecipe recipe) {
      // The subclass adds no fields of its own, so the base writer's output is exactly what
      // m_8005_ reads back.
      RecipeSerializer.f_44077_.m_6178_(buf, recipe);
    }
  }
}
