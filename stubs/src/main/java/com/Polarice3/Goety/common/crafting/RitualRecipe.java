// Stand-in for the Goety mod's com.Polarice3.Goety.common.crafting.RitualRecipe (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.crafting;

import com.Polarice3.Goety.common.ritual.ModRitualFactory;
import com.Polarice3.Goety.common.ritual.Ritual;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.IIngredientSerializer;
import net.minecraftforge.registries.ForgeRegistries;

public class RitualRecipe implements Recipe<Container> {
    public static final Serializer SERIALIZER = new Serializer();
    private final ResourceLocation id;
    private final ResourceLocation ritualType;
    private final String craftType;
    private final String research;
    private final Ingredient activationItem;
    private final NonNullList<Ingredient> ingredients;
    private final ItemStack result;
    private final int duration;
    private final int soulCost;
    private final boolean sacrifice;
    private final boolean summoning;
    private final boolean conversion;
    private Ritual ritual;

    public RitualRecipe(ResourceLocation id, ResourceLocation ritualType, String craftType, String research, Ingredient activationItem,
                        NonNullList<Ingredient> ingredients, ItemStack result, int duration, int soulCost,
                        boolean sacrifice, boolean summoning, boolean conversion) {
        this.id = id;
        this.ritualType = ritualType;
        this.craftType = craftType;
        this.research = research;
        this.activationItem = activationItem;
        this.ingredients = ingredients;
        this.result = result;
        this.duration = duration;
        this.soulCost = soulCost;
        this.sacrifice = sacrifice;
        this.summoning = summoning;
        this.conversion = conversion;
    }

    public ResourceLocation getId() {
        return this.id;
    }

    @Override
    public ResourceLocation m_6423_() {
        return this.id;
    }

    public ResourceLocation getRitualType() {
        return this.ritualType;
    }

    public Ritual getRitual() {
        if (this.ritual == null) {
            ModRitualFactory factory = ModRitualFactory.get(this.ritualType);
            this.ritual = factory == null ? new Ritual(this) : factory.create(this);
        }
        return this.ritual;
    }

    public String getCraftType() {
        return this.craftType;
    }

    public String getResearch() {
        return this.research;
    }

    public Ingredient getActivationItem() {
        return this.activationItem;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getSoulCost() {
        return this.soulCost;
    }

    public boolean requiresSacrifice() {
        return this.sacrifice;
    }

    public boolean isSummoning() {
        return this.summoning;
    }

    public boolean isConversion() {
        return this.conversion;
    }

    @Override
    public NonNullList<Ingredient> m_7527_() {
        return this.ingredients;
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return true;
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

    @Override
    public RecipeSerializer<?> m_7707_() {
        return SERIALIZER;
    }

    @Override
    public RecipeType<?> m_6671_() {
        return ModRecipeSerializer.RITUAL_TYPE.get();
    }

    public static class Serializer implements RecipeSerializer<RitualRecipe> {
        private static Ingredient ingredient(JsonElement element) {
            JsonObject json = element.getAsJsonObject();
            if (json.has("type")) {
                IIngredientSerializer<?> serializer = CraftingHelper.getIngredientSerializers().get(new ResourceLocation(json.get("type").getAsString()));
                return serializer == null ? Ingredient.f_43901_ : serializer.parse(json);
            }
            Item item = json.has("item") ? ForgeRegistries.ITEMS.getValue(new ResourceLocation(json.get("item").getAsString())) : null;
            return item == null ? Ingredient.f_43901_ : Ingredient.m_43929_(item);
        }

        private static ItemStack stack(JsonElement element) {
            JsonObject json = element.getAsJsonObject();
            Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(json.get("item").getAsString()));
            return item == null ? ItemStack.f_41583_ : new ItemStack(item, json.has("count") ? json.get("count").getAsInt() : 1);
        }

        public RitualRecipe fromJson(ResourceLocation id, JsonObject json) {
            NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
            if (json.has("ingredients")) {
                for (JsonElement element : json.getAsJsonArray("ingredients")) {
                    ingredients.add(ingredient(element));
                }
            }
            return new RitualRecipe(id,
                    json.has("ritual_type") ? new ResourceLocation(json.get("ritual_type").getAsString()) : null,
                    json.has("craftType") ? json.get("craftType").getAsString() : "",
                    json.has("research") ? json.get("research").getAsString() : "",
                    json.has("activation_item") ? ingredient(json.get("activation_item")) : Ingredient.f_43901_,
                    ingredients,
                    json.has("result") ? stack(json.get("result")) : ItemStack.f_41583_,
                    json.has("duration") ? json.get("duration").getAsInt() : 0,
                    json.has("soulCost") ? json.get("soulCost").getAsInt() : 0,
                    json.has("sacrifice"),
                    json.has("entity_to_summon"),
                    json.has("entity_to_convert"));
        }

        @Override
        public RitualRecipe m_6729_(ResourceLocation id, JsonObject json) {
            return this.fromJson(id, json);
        }

        private static void writeIngredient(FriendlyByteBuf buffer, Ingredient ingredient) {
            ItemStack[] items = ingredient.m_43908_();
            buffer.m_130130_(items.length);
            for (ItemStack item : items) {
                buffer.m_130055_(item);
            }
        }

        private static Ingredient readIngredient(FriendlyByteBuf buffer) {
            Item[] items = new Item[buffer.m_130242_()];
            for (int i = 0; i < items.length; i++) {
                items[i] = buffer.m_130267_().m_41720_();
            }
            return Ingredient.m_43929_(items);
        }

        @Override
        public RitualRecipe m_8005_(ResourceLocation id, FriendlyByteBuf buffer) {
            ResourceLocation ritualType = buffer.readBoolean() ? buffer.m_130281_() : null;
            String craftType = buffer.m_130277_();
            String research = buffer.m_130277_();
            Ingredient activation = readIngredient(buffer);
            NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
            int count = buffer.m_130242_();
            for (int i = 0; i < count; i++) {
                ingredients.add(readIngredient(buffer));
            }
            ItemStack result = buffer.m_130267_();
            int duration = buffer.m_130242_();
            int soulCost = buffer.m_130242_();
            return new RitualRecipe(id, ritualType, craftType, research, activation, ingredients, result, duration, soulCost,
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean());
        }

        @Override
        public void m_6178_(FriendlyByteBuf buffer, RitualRecipe recipe) {
            buffer.writeBoolean(recipe.ritualType != null);
            if (recipe.ritualType != null) {
                buffer.m_130085_(recipe.ritualType);
            }
            buffer.m_130070_(recipe.craftType);
            buffer.m_130070_(recipe.research);
            writeIngredient(buffer, recipe.activationItem);
            buffer.m_130130_(recipe.ingredients.size());
            for (Ingredient ingredient : recipe.ingredients) {
                writeIngredient(buffer, ingredient);
            }
            buffer.m_130055_(recipe.result);
            buffer.m_130130_(recipe.duration);
            buffer.m_130130_(recipe.soulCost);
            buffer.writeBoolean(recipe.sacrifice);
            buffer.writeBoolean(recipe.summoning);
            buffer.writeBoolean(recipe.conversion);
        }
    }
}
