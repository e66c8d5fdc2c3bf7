/*
 * Decodes one sacrifice definition from JSON into an id, a SacrificeRecipeConfig rule, a duration
 * and a soul cost, and turns it back into recipe JSON through NightCubeSacrificeRecipes. decode
 * reads the material and then four bounded integers through integer, which rejects fractional or
 * out-of-range values with IllegalArgumentException. The rule's counter key is derived from the id
 * alone.
 */
package com.renvivel.goeticlegacy.common.nightcube.ritual;

import com.google.gson.JsonObject;
import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryConditions;
import com.renvivel.goeticlegacy.registries.common.SacrificeRecipeConfig;

import java.math.BigDecimal;

import net.minecraft.resources.ResourceLocation;

public record NightCubeSacrificeDefinition(ResourceLocation id, SacrificeRecipeConfig rule, int duration, int soulCost) {
    public static NightCubeSacrificeDefinition decode(ResourceLocation id, JsonObject json) {
        ResourceLocation material = NightCubeEntryConditions.id(json.get("material").getAsString());
        // max_times may be 0, while slots, duration and soul_cost must each be at least 1.
        int times = integer(json, "max_times", 0, Integer.MAX_VALUE);
        int slots = integer(json, "slots", 1, 60);
        int duration = integer(json, "duration", 1, 3600);
        int soul = integer(json, "soul_cost", 1, 10000);
        return new NightCubeSacrificeDefinition(
                id,
                new SacrificeRecipeConfig(material, times, slots, counterKey(id)),
                duration,
                soul
        );
    }

    private static int integer(JsonObject json, String key, int min, int max) {
        BigDecimal number = json.get(key).getAsBigDecimal();
        int value;
        try {
            // intValueExact accepts 3.0 as 3 but throws for 2.5 or for a value beyond int range;
            // the catch turns that into an IllegalArgumentException that names the key.
            value = number.intValueExact();
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("Expected integer " + key, e);
        }
        if (value < min || value > max) {
            throw new IllegalArgumentException("Invalid " + key + ": " + value);
        }
        return value;
    }

    /**
     * Ids of the generated shape get a key from the remainder after the prefix, split at its first
     * slash, so a path ritual/nightcube_sacrifice/a/b gives sacrifice_a_b. Any other id falls back
     * to sacrifice_recipe: plus the full id, and so does a remainder with no slash or with a slash
     * at its start or end.
     */
    public static String counterKey(ResourceLocation id) {
        String prefix = "ritual/nightcube_sacrifice/";
        if ("goeticlegacy".equals(id.m_135827_())
                && id.m_135815_().startsWith(prefix)) {
            String material = id.m_135815_().substring(prefix.length());
            int split = material.indexOf('/');
            if (split > 0 && split < material.length() - 1) {
                return "sacrifice_" + material.substring(0, split)
                        + "_" + material.substring(split + 1);
            }
        }
        return "sacrifice_recipe:" + id;
    }

    public JsonObject recipeJson() {
        return NightCubeSacrificeRecipes.json(rule, duration, soulCost);
    }
}
