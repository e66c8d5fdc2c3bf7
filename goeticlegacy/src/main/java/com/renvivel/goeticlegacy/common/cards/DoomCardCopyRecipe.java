/*
 * Recognises a five-item shapeless grid and reports its result and leftovers to vanilla crafting.
 * The three generic-container overrides at the end cast their argument to CraftingContainer and
 * hand off to matches, assemble and getRemainingItems, so every path runs through the same slot
 * checks.
 */
package com.renvivel.goeticlegacy.common.cards;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.registries.ModRecipes;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Shapeless: 1 Doom Card + 2 Paper + 2 Spirit (Doom Bottle) -> 1 fresh unbound
 * Doom Card (no captured servant). The input card is handed back unchanged
 * via {@link #getRemainingItems}.
 *
 * <p>The serializer entry lives in {@link ModRecipes}.
 */
public final class DoomCardCopyRecipe extends CustomRecipe {

    public DoomCardCopyRecipe(ResourceLocation id, CraftingBookCategory category) {
        super(id, category);
    }

    /**
     * Empty slots are skipped, a second card or any unlisted item fails at once, and the counts
     * must be exact: a card with two paper and one bottle returns false.
     */
    public boolean matches(CraftingContainer inv, Level level) {
        int doomCardSlot = -1;
        int paperCount = 0;
        int spiritCount = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_41619_()) continue;
            if (stack.m_150930_(ModItems.DOOM_CARD.get())) {
                if (doomCardSlot != -1) return false;
                doomCardSlot = i;
            } else if (stack.m_150930_(Items.f_42516_)) {
                paperCount++;
            } else if (stack.m_150930_(ModItems.DOOM_BOTTLE.get())) {
                spiritCount++;
            } else {
                return false;
            }
        }
        return doomCardSlot != -1 && paperCount == 2 && spiritCount == 2;
    }

    public ItemStack assemble(CraftingContainer inv, RegistryAccess reg) {
        // Built from the item alone, so the result carries none of the input card's data, whatever
        // the grid holds.
        return new ItemStack(ModItems.DOOM_CARD.get(), 1);
    }

    public NonNullList<ItemStack> getRemainingItems(CraftingContainer inv) {
        // Every slot starts empty, so the paper and bottles are consumed; only the card's slot
        // gets a one-item copy back.
        NonNullList<ItemStack> remaining =
                NonNullList.m_122780_(inv.m_6643_(), ItemStack.f_41583_);
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack stack = inv.m_8020_(i);
            if (stack.m_150930_(ModItems.DOOM_CARD.get())) {
                // Single copy of the card goes BACK to the crafter unchanged;
                // the assembled output is a separate fresh unbound card.
                remaining.set(i, stack.m_255036_(1));
                // matches allows a single card, so the first one found is the only one.
                break;
            }
        }
        return remaining;
    }

    @Override
    public boolean m_8004_(int width, int height) {
        // The recipe needs five slots: a 2x2 grid gives 4 and is refused, while 3x3 gives 9.
        return width * height >= 5;
    }

    @Override
    public RecipeSerializer<?> m_7707_() {
        return ModRecipes.DOOM_CARD_COPY.get();
    }

    @Override
    public NonNullList<ItemStack> m_7457_(Container container) {
        // The cast assumes a crafting grid; any other container type throws ClassCastException
        // here.
        return getRemainingItems((CraftingContainer) container);
    }

    @Override
    public ItemStack m_5874_(Container container, RegistryAccess access) {
        return assemble((CraftingContainer) container, access);
    }

    @Override
    public boolean m_5818_(Container container, Level level) {
        return matches((CraftingContainer) container, level);
    }
}
