// Stand-in for Forge's net.minecraftforge.common.crafting.CraftingHelper (host type; keeps condition and ingredient serializers by id).
package net.minecraftforge.common.crafting;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.crafting.conditions.IConditionSerializer;

public class CraftingHelper {
    private static final Map<ResourceLocation, IConditionSerializer<?>> CONDITIONS = new LinkedHashMap<>();
    private static final Map<ResourceLocation, IIngredientSerializer<?>> INGREDIENTS = new LinkedHashMap<>();

    public static synchronized IConditionSerializer<?> register(IConditionSerializer<?> serializer) {
        ResourceLocation key = serializer.getID();
        if (CONDITIONS.containsKey(key)) {
            throw new IllegalStateException("Duplicate recipe condition serializer: " + key);
        }
        CONDITIONS.put(key, serializer);
        return serializer;
    }

    /**
     * This stub refuses only a reused key; Forge also throws when the same serializer object is
     * registered a second time under another key.
     */
    public static synchronized <T extends Ingredient> IIngredientSerializer<T> register(ResourceLocation key, IIngredientSerializer<T> serializer) {
        if (INGREDIENTS.containsKey(key)) {
            throw new IllegalStateException("Duplicate recipe ingredient serializer: " + key);
        }
        INGREDIENTS.put(key, serializer);
        return serializer;
    }

    /** Host: the condition serializers by id. */
    public static synchronized Map<ResourceLocation, IConditionSerializer<?>> getConditionSerializers() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(CONDITIONS));
    }

    /** Host: the ingredient serializers by id. */
    public static synchronized Map<ResourceLocation, IIngredientSerializer<?>> getIngredientSerializers() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(INGREDIENTS));
    }
}
