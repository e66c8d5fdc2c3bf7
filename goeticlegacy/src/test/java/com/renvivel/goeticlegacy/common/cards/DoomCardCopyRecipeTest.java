package com.renvivel.goeticlegacy.common.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import org.junit.jupiter.api.Test;

/** The shipped doom_card_copy recipe, looked up the way a crafting grid does: a sealed card is copied into a blank one. */
class DoomCardCopyRecipeTest {
    private final ServerLevel level = TestGame.level();

    DoomCardCopyRecipeTest() {
        TestGame.loadModData(level.m_7654_());
    }

    private static TransientCraftingContainer grid(ItemStack... stacks) {
        AbstractContainerMenu table = new AbstractContainerMenu(null, 0) {
            @Override
            public ItemStack m_7648_(Player player, int index) {
                return ItemStack.f_41583_;
            }

            @Override
            public boolean m_6875_(Player player) {
                return true;
            }
        };
        TransientCraftingContainer grid = new TransientCraftingContainer(table, 3, 3);
        for (int i = 0; i < stacks.length; i++) {
            grid.m_6836_(i, stacks[i]);
        }
        return grid;
    }

    private Optional<CraftingRecipe> recipeFor(TransientCraftingContainer grid) {
        return level.m_7654_().m_129894_().m_44015_(RecipeType.f_44107_, grid, level);
    }

    @Test
    void aCardWithTwoPaperAndTwoBottlesGivesABlankCardAndTheCardBack() {
        ItemStack sealed = new ItemStack(ModItems.DOOM_CARD.get());
        sealed.m_41784_().m_128359_("Sealed", "servant");
        ItemStack paper = new ItemStack(Items.f_42516_);
        ItemStack bottle = new ItemStack(ModItems.DOOM_BOTTLE.get());
        TransientCraftingContainer grid = grid(paper, sealed, paper.m_41777_(), bottle, ItemStack.f_41583_, bottle.m_41777_());

        CraftingRecipe recipe = recipeFor(grid).orElseThrow();
        ItemStack copy = recipe.m_5874_(grid, level.m_9598_());
        assertSame(ModItems.DOOM_CARD.get(), copy.m_41720_());
        assertFalse(copy.m_41782_(), "the copy is blank");
        NonNullList<ItemStack> remaining = recipe.m_7457_(grid);
        assertEquals("servant", remaining.get(1).m_41783_().m_128461_("Sealed"));
        assertTrue(remaining.get(0).m_41619_() && remaining.get(3).m_41619_());

        // One paper short, a second card or anything else in the grid is no copy.
        assertTrue(recipeFor(grid(paper, sealed, bottle, bottle.m_41777_())).isEmpty());
        assertTrue(recipeFor(grid(paper, sealed, paper.m_41777_(), bottle, bottle.m_41777_(), sealed.m_41777_())).isEmpty());
        assertTrue(recipeFor(grid(paper, sealed, paper.m_41777_(), bottle, bottle.m_41777_(), new ItemStack(Items.f_42415_))).isEmpty());
    }
}
