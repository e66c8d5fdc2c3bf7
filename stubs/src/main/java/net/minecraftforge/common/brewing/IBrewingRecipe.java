// Stand-in for Forge's net.minecraftforge.common.brewing.IBrewingRecipe (host type; one brewing stand recipe).
package net.minecraftforge.common.brewing;

import net.minecraft.world.item.ItemStack;

public interface IBrewingRecipe {
    boolean isInput(ItemStack input);

    boolean isIngredient(ItemStack ingredient);

    /** The result for this input and ingredient, or an empty stack. */
    ItemStack getOutput(ItemStack input, ItemStack ingredient);
}
