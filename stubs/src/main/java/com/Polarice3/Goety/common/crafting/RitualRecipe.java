// Stand-in for the Goety mod's com.Polarice3.Goety.common.crafting.RitualRecipe (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.crafting;

import com.Polarice3.Goety.common.ritual.ModRitualFactory;
import com.Polarice3.Goety.common.ritual.Ritual;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.GsonHelper;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.CraftingHelper;
import net.minecraftforge.common.crafting.IIngredientSerializer;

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
        /** An ingredient: a Forge ingredient of a registered type, or a plain item/tag ingredient. */
        private static Ingredient ingredient(JsonElement element) {
            if (element.isJsonObject() && element.getAsJsonObject().has("type")) {
                String type = GsonHelper.m_13906_(element.getAsJsonObject(), "type");
                IIngredientSerializer<?> serializer = CraftingHelper.getIngredientSerializers().get(new ResourceLocation(type));
                if (serializer == null) {
                    throw new JsonSyntaxException("Unknown ingredient type " + type);
                }
                return serializer.parse(element.getAsJsonObject());
            }
            return Ingredient.m_43917_(element);
        }

        private static JsonElement required(JsonObject json, String member) {
            if (!json.has(member)) {
                throw new JsonSyntaxException("Missing " + member + " in ritual recipe");
            }
            return json.get(member);
        }

        /** A ritual recipe names its ritual type, its activation item, at least one ingredient and its result. */
        public RitualRecipe fromJson(ResourceLocation id, JsonObject json) {
            String ritualType = GsonHelper.m_13906_(json, "ritual_type");
            if (!required(json, "ingredients").isJsonArray() || json.getAsJsonArray("ingredients").isEmpty()) {
                throw new JsonSyntaxException("No ingredients for ritual recipe " + id);
            }
            NonNullList<Ingredient> ingredients = NonNullList.m_122779_();
            for (JsonElement element : json.getAsJsonArray("ingredients")) {
                ingredients.add(ingredient(element));
            }
            if (!required(json, "result").isJsonObject()) {
                throw new JsonSyntaxException("Expected result of ritual recipe " + id + " to be an object");
            }
            return new RitualRecipe(id,
                    new ResourceLocation(ritualType),
                    json.has("craftType") ? json.get("craftType").getAsString() : "",
                    json.has("research") ? json.get("research").getAsString() : "",
                    ingredient(required(json, "activation_item")),
                    ingredients,
                    ShapedRecipe.m_151274_(json.getAsJsonObject("result")),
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
