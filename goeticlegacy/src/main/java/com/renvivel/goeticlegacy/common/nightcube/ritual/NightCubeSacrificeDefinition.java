/*
 * Describes one NightCube sacrifice as an id, a material rule, a ritual duration and a soul cost,
 * decoded from JSON with range-checked integers. decode builds the rule with a counter key derived
 * from the recipe id, and recipeJson passes the rule, duration and cost to
 * NightCubeSacrificeRecipes.json to build the recipe JSON that the registry publishes.
 */
package com.renvivel.goeticlegacy.common.nightcube.ritual;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryConditions;
import com.renvivel.goeticlegacy.registries.common.SacrificeRecipeConfig;

import java.math.BigDecimal;

import net.minecraft.resources.ResourceLocation;

public record NightCubeSacrificeDefinition(
        ResourceLocation id,
        SacrificeRecipeConfig rule,
        int duration,
        int soulCost
) {
    public static NightCubeSacrificeDefinition decode(ResourceLocation id, JsonObject json) {
        ResourceLocation material = NightCubeEntryConditions.id(json.get("material").getAsString());
        int times = integer(json, "max_times", 0, Integer.MAX_VALUE);
        int slots = integer(json, "slots", 1, 60);
        // The minimum and maximum are both 3, so any duration other than 3 is rejected.
        int duration = integer(json, "duration", 3, 3);
        int soul = integer(json, "soul_cost", 1, 10000);
        return new NightCubeSacrificeDefinition(
                id, new SacrificeRecipeConfig(material, times, slots, counterKey(id)), duration, soul);
    }

    private static int integer(JsonObject json, String key, int min, int max) {
        BigDecimal number = json.get(key).getAsBigDecimal();
        int value;
        try {
            // intValueExact rejects fractional values such as 2.5 and values outside int range,
            // while 1.0 is accepted as 1.
            value = number.intValueExact();
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Expected integer " + key, exception);
        }
        if (value < min || value > max) {
            throw new IllegalArgumentException("Invalid " + key + ": " + value);
        }
        return value;
    }

    public static String counterKey(ResourceLocation id) {
        String prefix = "ritual/nightcube_sacrifice/";
        if ("goeticlegacy".equals(id.m_135827_()) && id.m_135815_().startsWith(prefix)) {
            String material = id.m_135815_().substring(prefix.length());
            int split = material.indexOf('/');
            // For example goeticlegacy:ritual/nightcube_sacrifice/minecraft/bone leaves
            // "minecraft/bone" with the slash at 9, giving sacrifice_minecraft_bone; a leading,
            // trailing or missing slash falls through to the generic key.
            if (split > 0 && split < material.length() - 1) {
                return "sacrifice_" + material.substring(0, split) + "_" + material.substring(split + 1);
            }
        }
        return "sacrifice_recipe:" + id;
    }

    public JsonObject recipeJson() {
        return NightCubeSacrificeRecipes.json(rule, duration, soulCost);
    }
}
