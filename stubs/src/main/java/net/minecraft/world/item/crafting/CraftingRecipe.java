// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingRecipe (host type; only what the mod uses).
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The mod overrides the crafting methods under three shapes: SRG name with {@code Container}, SRG name with
 * {@code CraftingContainer}, and the readable name. Each hands on to the next, so any one of them overridden
 * is the one that runs.
 */
public interface CraftingRecipe extends Recipe<CraftingContainer> {
    @Override
    default boolean m_5818_(Container container, Level level) {
        return container instanceof CraftingContainer grid && m_5818_(grid, level);
    }

    default boolean m_5818_(CraftingContainer container, Level level) {
        return matches(container, level);
    }

    default boolean matches(CraftingContainer container, Level level) {
        return false;
    }

    @Override
    default ItemStack m_5874_(Container container, RegistryAccess registryAccess) {
        return container instanceof CraftingContainer grid ? m_5874_(grid, registryAccess) : ItemStack.f_41583_;
    }

    default ItemStack m_5874_(CraftingContainer container, RegistryAccess registryAccess) {
        return assemble(container, registryAccess);
    }

    default ItemStack assemble(CraftingContainer container, RegistryAccess registryAccess) {
        return ItemStack.f_41583_;
    }

    @Override
    default NonNullList<ItemStack> m_7457_(Container container) {
        return container instanceof CraftingContainer grid ? m_7457_(grid) : Recipe.super.m_7457_(container);
    }

    default NonNullList<ItemStack> m_7457_(CraftingContainer container) {
        return getRemainingItems(container);
    }

    default NonNullList<ItemStack> getRemainingItems(CraftingContainer container) {
        return Recipe.super.m_7457_(container);
    }

    @Override
    default RecipeType<?> m_6671_() {
        return RecipeType.f_44107_;
    }

    CraftingBookCategory m_245232_();
}
