// Stand-in for Forge's net.minecraftforge.common.crafting.AbstractIngredient (host type; base for custom ingredients).
package net.minecraftforge.common.crafting;

import java.util.stream.Stream;

import net.minecraft.world.item.crafting.Ingredient;

public abstract class AbstractIngredient extends Ingredient {
    protected AbstractIngredient(Stream<? extends Ingredient.Value> values) {
        super(values);
    }

    public abstract boolean isSimple();

    public abstract IIngredientSerializer<? extends Ingredient> getSerializer();
}
