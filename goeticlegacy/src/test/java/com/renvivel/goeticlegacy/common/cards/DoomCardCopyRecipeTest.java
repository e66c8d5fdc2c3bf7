/*
 * Checks the doom_card_copy crafting recipe, once through the server's recipe lookup on a
 * hand-built grid and once through a player's clicks at a crafting table with a client attached.
 * grid() fills a 3×3 crafting container row by row from slot 0. recipeFor() asks the server for a
 * crafting recipe that matches that grid. A card counts as sealed when its tag holds "Sealed", and
 * the copy must come out with no tag at all. The constructor loads the mod's data for each
 * instance, so the recipe exists before any lookup.
 */
package com.renvivel.goeticlegacy.common.cards;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.Optional;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.CraftingMenu;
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
        // The menu only gives the container an owner: it has no menu type, its quick move returns
        // an empty stack, and it is always valid.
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
            // Stacks fill slots 0, 1, 2… in order, so the first three make the top row; an empty
            // stack leaves its slot empty.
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
        // The layout is paper, sealed card, paper on the top row, then bottle, empty, bottle on
        // the middle row.
        TransientCraftingContainer grid = grid(paper, sealed, paper.m_41777_(), bottle, ItemStack.f_41583_, bottle.m_41777_());

        CraftingRecipe recipe = recipeFor(grid).orElseThrow();
        ItemStack copy = recipe.m_5874_(grid, level.m_9598_());
        assertSame(ModItems.DOOM_CARD.get(), copy.m_41720_());
        assertFalse(copy.m_41782_(), "the copy is blank");
        // The remaining items give back the sealed card at slot 1 with its tag intact, while the
        // papers and bottles are used up.
        NonNullList<ItemStack> remaining = recipe.m_7457_(grid);
        assertEquals("servant", remaining.get(1).m_41783_().m_128461_("Sealed"));
        assertTrue(remaining.get(0).m_41619_() && remaining.get(3).m_41619_());

        // One paper short, a second card or anything else in the grid is no copy.
        assertTrue(recipeFor(grid(paper, sealed, bottle, bottle.m_41777_())).isEmpty());
        assertTrue(recipeFor(grid(paper, sealed, paper.m_41777_(), bottle, bottle.m_41777_(), sealed.m_41777_())).isEmpty());
        assertTrue(recipeFor(grid(paper, sealed, paper.m_41777_(), bottle, bottle.m_41777_(), new ItemStack(Items.f_42415_))).isEmpty());
    }

    @Test
    void aPlayerCopiesASealedCardAtACraftingTable() {
        net.minecraft.client.Minecraft minecraft = TestGame.clientSetup();
        var local = TestGame.localPlayer("Copyist");
        // The client-side and server-side players share one name so that they stand for the same
        // player.
        var player = TestGame.player(level, "Copyist");
        minecraft.m_91152_(null);
        player.m_6034_(0.5, 64, -2.5);
        local.m_6034_(0.5, 64, -2.5);
        net.minecraft.core.BlockPos table = new net.minecraft.core.BlockPos(0, 64, 0);
        level.m_7731_(table, net.minecraft.world.level.block.Blocks.CRAFTING_TABLE.m_49966_(), 3);
        ItemStack sealed = new ItemStack(ModItems.DOOM_CARD.get());
        sealed.m_41784_().m_128359_("Sealed", "servant");
        // Inventory slots 9, 10 and 11 hold the card, 2 papers and 2 bottles; in the crafting menu
        // these appear as slots 10, 11 and 12.
        player.m_150109_().m_6836_(9, sealed);
        player.m_150109_().m_6836_(10, new ItemStack(Items.f_42516_, 2));
        player.m_150109_().m_6836_(11, new ItemStack(ModItems.DOOM_BOTTLE.get(), 2));
        // One tick with the client attached lets it catch up with the server before any input is
        // sent.
        TestGame.withClient(() -> TestGame.tick(level, 1));
        // The use key clicked on the table, then clicks in its screen: the card, a paper and a bottle each into the grid, the result taken.
        TestGame.withClient(() -> TestGame.click(minecraft.f_91066_.f_92095_, new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.m_82512_(table), net.minecraft.core.Direction.NORTH, table, false)));
        CraftingMenu menu = assertInstanceOf(CraftingMenu.class, player.f_36096_);
        // Each pair is a slot and a mouse button. A left click (0) picks up or puts down a whole
        // stack, and a right click (1) puts down one item. The card goes to slot 2, the papers to
        // slots 1 and 3, and the bottles to slots 4 and 6, which matches the first test's layout.
        // The last click takes the result from slot 0.
        int[][] clicks = {{10, 0}, {2, 0}, {11, 0}, {1, 1}, {3, 1}, {12, 0}, {4, 1}, {6, 1}, {0, 0}};
        for (int[] click : clicks) TestGame.withClient(() -> minecraft.f_91072_.handleInventoryMouseClick(
                menu.f_38840_, click[0], click[1], ClickType.PICKUP, local));

        // After taking the result, the copy stays on the cursor, so it is read from the menu's
        // carried stack.
        ItemStack copy = menu.m_142621_();
        assertSame(ModItems.DOOM_CARD.get(), copy.m_41720_());
        assertFalse(copy.m_41782_(), "the copy is blank");
        assertEquals("servant", menu.m_38853_(2).m_7993_().m_41783_().m_128461_("Sealed"), "the sealed card stays in the grid");
        for (int slot : new int[] {1, 3, 4, 6}) assertTrue(menu.m_38853_(slot).m_7993_().m_41619_());
        // The local player's menu must carry the same card, which shows the server confirmed the
        // clicks back to the client.
        assertSame(ModItems.DOOM_CARD.get(), local.f_36096_.m_142621_().m_41720_(), "the client is in step");
        TestGame.withClient(minecraft.f_91080_::m_7379_);
    }
}
