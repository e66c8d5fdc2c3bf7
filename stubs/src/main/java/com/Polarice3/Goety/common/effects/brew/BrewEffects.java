// Stand-in for the Goety mod's com.Polarice3.Goety.common.effects.brew.BrewEffects (other mod; only what this add-on uses).
package com.Polarice3.Goety.common.effects.brew;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;

/** The known brew effects, by id, with the ingredient that adds each to a brew. */
public class BrewEffects {
    public static final BrewEffects INSTANCE = new BrewEffects();
    private final Map<String, BrewEffect> effects = new LinkedHashMap<>();
    private final Map<BrewEffect, Item> ingredients = new LinkedHashMap<>();

    public void register(BrewEffect effect, Item ingredient) {
        this.effects.put(effect.getEffectID(), effect);
        this.ingredients.put(effect, ingredient);
    }

    public BrewEffect getBrewEffect(String id) {
        return this.effects.get(id);
    }

    public Item getIngredient(BrewEffect effect) {
        return this.ingredients.get(effect);
    }
}
