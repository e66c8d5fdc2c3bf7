/*
 * Checks the Golden Library's menu. librarian loads mod data, gives a player the library in the
 * main hand and sets the time to 1000, and open uses the held library and expects a
 * GoldenBookMenu. One test shelves a book, closes and reopens the library, and finds the book kept
 * on the same held stack. The other opens the book by using a block on the ground, shows that a
 * shift-click 27 ticks after opening moves nothing, and that the library cannot be taken from its
 * bound slot.
 */
package com.renvivel.goeticlegacy.common.goldenbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GoldenBookMenuTest {
    private static final int FIRST_INVENTORY_ROW = 12;

    /**
     * Reset before each test, after TestGame.start has run so the registry lookup works.
     */
    private Item shelved;

    @BeforeEach
    void collectableBook() {
        TestGame.start();
        shelved = ModItems.WIND_BOOK.get();
    }

    private static ServerPlayer librarian(ServerLevel level) {
        TestGame.loadModData(level.m_7654_());
        ServerPlayer player = TestGame.player(level, "Librarian");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GOLDEN_LIBRARY.get()));
        TestGame.setGameTime(level, 1000);
        return player;
    }

    private static GoldenBookMenu open(ServerLevel level, ServerPlayer player) {
        player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        return assertInstanceOf(GoldenBookMenu.class, player.f_36096_);
    }

    @Test
    void aShelvedBookStaysInTheLibraryWhenItIsClosedAndReopened() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = librarian(level);
        player.m_150109_().m_6836_(9, new ItemStack(shelved));
        ItemStack library = player.m_21205_();

        GoldenBookMenu menu = open(level, player);
        // The menu is bound to the inventory slot index in f_35977_, where the held library sits.
        assertEquals(player.m_150109_().f_35977_, menu.boundInventorySlot());
        TestGame.setGameTime(level, 1028);
        // Twenty-eight ticks after opening, the shift-click moves the book from slot 9 onto the
        // shelf.
        menu.m_7648_(player, FIRST_INVENTORY_ROW);
        assertTrue(player.m_150109_().m_8020_(9).m_41619_());
        player.m_6915_();

        GoldenBookMenu reopened = open(level, player);
        // The first menu slot of the reopened library holds the shelved book.
        assertSame(shelved, reopened.f_38839_.get(0).m_7993_().m_41720_());
        // The hand still holds the same stack object, so shelving changed the library in place.
        assertSame(library, player.m_21205_());
    }

    @Test
    void theShelvesStayShutWhileTheBookOpensAndTheOpenBookCannotBeMoved() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = librarian(level);
        player.m_150109_().m_6836_(9, new ItemStack(shelved));
        // A block is set under the player, and the held library is used on it, opening the book
        // from the ground.
        level.m_46597_(player.m_20183_().m_7495_(), Blocks.f_50069_.m_49966_());
        TestGame.use(player, player.m_20183_().m_7495_());
        GoldenBookMenu menu = assertInstanceOf(GoldenBookMenu.class, player.f_36096_, "the book opened on the ground");

        // Only 27 ticks after opening, the shelves stay shut, so the book is still in slot 9.
        TestGame.setGameTime(level, 1027);
        menu.m_7648_(player, FIRST_INVENTORY_ROW);
        assertSame(shelved, player.m_150109_().m_8020_(9).m_41720_());

        // inventoryMenuIndex maps the bound inventory slot to its menu index. Both a pickup click
        // and a shift-click on it must leave the library in the main hand.
        int bookSlot = GoldenBookMenu.inventoryMenuIndex(menu.boundInventorySlot());
        menu.m_150399_(bookSlot, 0, ClickType.PICKUP, player);
        menu.m_7648_(player, bookSlot);
        assertSame(ModItems.GOLDEN_LIBRARY.get(), player.m_21205_().m_41720_());
    }
}
