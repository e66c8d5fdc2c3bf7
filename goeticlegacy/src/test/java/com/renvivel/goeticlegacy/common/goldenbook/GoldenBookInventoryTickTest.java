package com.renvivel.goeticlegacy.common.goldenbook;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

/** What the inventory-tick mixin on ItemStack asks before a book in a player's inventory ticks. */
class GoldenBookInventoryTickTest {
    @Test
    void onlyTheFirstCopyOfABookshelfBookInTheInventoryTicks() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Book Ticker");
        // Enchanted books are bookshelf books, as the game's item tag says.
        ItemStack first = new ItemStack(Items.ENCHANTED_BOOK);
        ItemStack second = new ItemStack(Items.ENCHANTED_BOOK);
        player.m_150109_().m_6836_(2, first);
        player.m_150109_().m_6836_(7, second);
        assertTrue(GoldenBookPassives.shouldTickInventoryBook(player, first));
        assertFalse(GoldenBookPassives.shouldTickInventoryBook(player, second));

        // Items outside the tag always tick.
        ItemStack sword = new ItemStack(Items.f_42383_);
        player.m_150109_().m_6836_(8, sword);
        player.m_150109_().m_6836_(9, new ItemStack(Items.f_42383_));
        assertTrue(GoldenBookPassives.shouldTickInventoryBook(player, player.m_150109_().m_8020_(9)));
    }
}
