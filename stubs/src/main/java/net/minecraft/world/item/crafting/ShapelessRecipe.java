// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapelessRecipe (host type; only what the mod uses).
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Holds an unordered ingredient list and result, matching when the grid's filled slots pair
 * one-to-one with the ingredients; its serializer reads JSON and the network form.
 */
public class ShapelessRecipe implements CraftingRecipe {
    private final ResourceLocation id;
    private final String group;
    private final CraftingBookCategory category;
    private final ItemStack result;
    private final NonNullList<Ingredient> ingredients;

    public ShapelessRecipe(ResourceLocation id, String group, CraftingBookCategory category, ItemStack result,
            NonNullList<Ingredient> ingredients) {
        this.id = id;
        this.group = group;
        this.category = category;
        this.result = result;
        this.ingredients = ingredients;
    }

    @Override
    public ResourceLocation m_6423_() {
        return this.id;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return RecipeSerializer.f_44077_;
    }

    @Override
    public String m_6076_() {
        return this.group;
    }

    @Override
    public CraftingBookCategory m_245232_() {
        return this.category;
    }

    @Override
    public ItemStack m_8043_(RegistryAccess registryAccess) {
        return this.result;
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return this.ingredients;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        return width * height >= this.ingredients.size();
    }

    /** Every non-empty slot taken by a different ingredient, and every ingredient used once. */
    @Override
    public boolean matches(CraftingContainer container, Level level) {
        List<ItemStack> inputs = new ArrayList<>();
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_()) inputs.add(stack);
        }
        return inputs.size() == this.ingredients.size() && assign(inputs, 0, new boolean[this.ingredients.size()]);
    }

    private boolean assign(List<ItemStack> inputs, int index, boolean[] used) {
        if (index == inputs.size()) return true;
        for (int i = 0; i < this.ingredients.size(); i++) {
            if (!used[i] && this.ingredients.get(i).test(inputs.get(index))) {
                used[i] = true;
                if (assign(inputs, index + 1, used)) return true;
                used[i] = false;
            }
        }
        return false;
    }

    @Override
    public ItemStack assemble(CraftingContainer container, RegistryAccess registryAccess) {
        return this.result.m_41777_();
    }

    public static class Serializer implements RecipeSerializer<ShapelessRecipe> {
        @Override
        public ShapelessRecipe m_6729_(ResourceLocation id, JsonObject json) {
            String group = json.has("group") ? json.get("group").getAsString() : "";
            // An unknown category name throws IllegalArgumentException here; Minecraft falls back
            // to MISC.
            CraftingBookCategory category = json.has("category")
                    ? CraftingBookCategory.valueOf(json.get("category").getAsString().toUpperCase(Locale.ROOT))
                    : CraftingBookCategory.MISC;
            NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
            JsonArray array = json.getAsJsonArray("ingredients");
            // A missing "ingredients" array ends in the "No ingredients" error below; Minecraft
            // reports the missing field itself.
            if (array != null) {
                for (var element : array) {
                    Ingredient ingredient = Ingredient.m_43917_(element);
                    if (!ingredient.m_43947_()) ingredients.add(ingredient);
                }
            }
            if (ingredients.isEmpty()) throw new JsonParseException("No ingredients for shapeless recipe");
            if (ingredients.size() > 9) throw new JsonParseException("Too many ingredients for shapeless recipe");
            // A missing "result" object reaches m_151274_ as null and throws NullPointerException,
            // which RecipeManager's parse step does not catch; Minecraft throws
            // JsonSyntaxException.
            ItemStack result = ShapedRecipe.m_151274_(json.getAsJsonObject("result"));
            return new ShapelessRecipe(id, group, category, result, ingredients);
        }

        @Override
        public ShapelessRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buf) {
            String group = buf.m_130277_();
            CraftingBookCategory category = buf.m_130066_(CraftingBookCategory.class);
            int count = buf.m_130242_();
            NonNullList<Ingredient> ingredients = NonNullList.m_122780_(count, Ingredient.f_43901_);
            for (int i = 0; i < count; i++) ingredients.set(i, Ingredient.m_43940_(buf));
            ItemStack result = buf.m_130267_();
            return new ShapelessRecipe(id, group, category, result, ingredients);
        }

        @Override
        public void m_6178_(FriendlyByteBuf buf, ShapelessRecipe recipe) {
            buf.m_130070_(recipe.group);
            buf.m_130068_(recipe.category);
            buf.m_130130_(recipe.ingredients.size());
            for (Ingredient ingredient : recipe.ingredients) ingredient.m_43923_(buf);
            buf.m_130055_(recipe.result);
        }
    }
}
