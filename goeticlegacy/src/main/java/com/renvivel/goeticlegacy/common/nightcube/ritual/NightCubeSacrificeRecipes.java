/*
 * Builds the ids and recipe JSON for generated NightCube sacrifice rituals and forwards rule
 * lookups to NightCubeSacrificeRegistry.
 */
package com.renvivel.goeticlegacy.common.nightcube.ritual;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.registries.common.SacrificeRecipeConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeManager;

public final class NightCubeSacrificeRecipes {
    /**
     * Its string form is written as ritual_type in every generated recipe, and the registry
     * compares ritual_type against it to tell sacrifice recipes from other recipes.
     */
    public static final ResourceLocation FACTORY = ResourceLocation.fromNamespaceAndPath(
            "goeticlegacy",
            "nightcube_sacrifice"
    );

    private NightCubeSacrificeRecipes() {
    }

    /**
     * The path is the fixed prefix plus the item id's m_135827_ and m_135815_ values joined by a
     * slash, which is the shape counterKey later splits at the first slash.
     */
    public static ResourceLocation id(SacrificeRecipeConfig rule) {
        return ResourceLocation.fromNamespaceAndPath(
                "goeticlegacy",
                "ritual/nightcube_sacrifice/"
                        + rule.itemId().m_135827_() + "/"
                        + rule.itemId().m_135815_()
        );
    }

    /**
     * Only the material, duration and soul cost come from the arguments; the rule's times, slots
     * and counter key are not written. craftType, research and the single activation item are
     * fixed values that NightCubeSacrificeRitual checks again.
     */
    public static JsonObject json(SacrificeRecipeConfig rule, int duration, int soulCost) {
        JsonObject json = new JsonObject();
        json.addProperty("type", "goety:ritual");
        json.addProperty("ritual_type", FACTORY.toString());
        json.addProperty("craftType", "necroturgy");
        json.addProperty("research", "forbidden");
        json.addProperty("duration", duration);
        json.addProperty("soulCost", soulCost);
        JsonObject activation = new JsonObject();
        activation.addProperty("item", "goeticlegacy:night_cube");
        json.add("activation_item", activation);
        JsonArray ingredients = new JsonArray();
        JsonObject material = new JsonObject();
        // The old world echo material becomes an echo_rarity ingredient limited to the
        // transcendent rarity instead of a plain item ingredient.
        if ("goeticlegacy:old_world_echo".equals(rule.itemId().toString())) {
            material.addProperty("type", "goeticlegacy:echo_rarity");
            var rarities = new JsonArray();
            rarities.add("transcendent");
            material.add("rarities", rarities);
        } else {
            material.addProperty("item", rule.itemId().toString());
        }
        ingredients.add(material);
        json.add("ingredients", ingredients);
        // The result is a copy of the activation item.
        json.add("result", activation.deepCopy());
        return json;
    }

    /**
     * Returns null in the same cases as the registry lookup.
     */
    public static SacrificeRecipeConfig rule(RecipeManager manager, ResourceLocation recipeId) {
        return NightCubeSacrificeRegistry.rule(manager, recipeId);
    }
}
