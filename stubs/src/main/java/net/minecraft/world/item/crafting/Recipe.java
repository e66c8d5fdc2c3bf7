// Stand-in for Minecraft's net.minecraft.world.item.crafting.Recipe (host type; only what the mod uses).
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The input methods take {@link Container}: the mod overrides them with that parameter. Crafting recipes add
 * overloads for {@code CraftingContainer} (see {@link CraftingRecipe}).
 */
public interface Recipe<C extends Container> {
    boolean m_5818_(Container container, Level level);

    ItemStack m_5874_(Container container, RegistryAccess registryAccess);

    boolean m_8004_(int width, int height);

    ItemStack m_8043_(RegistryAccess registryAccess);

    /** What stays in each slot after crafting: each item's crafting remainder. */
    default NonNullList<ItemStack> m_7457_(Container container) {
        NonNullList<ItemStack> remaining = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < remaining.size(); i++) {
            Item remainder = container.m_8020_(i).m_41720_().m_41469_();
            if (remainder != null) remaining.set(i, new ItemStack(remainder));
        }
        return remaining;
    }

    default NonNullList<Ingredient> m_7527_() {
        return NonNullList.m_122779_();
    }

    default String m_6076_() {
        return "";
    }

    ResourceLocation m_6423_();

    RecipeSerializer<?> m_7707_();

    RecipeType<?> m_6671_();
}
