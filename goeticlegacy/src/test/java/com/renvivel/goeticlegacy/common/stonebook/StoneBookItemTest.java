/*
 * Opens a stone book the way a player would and drives its menu by button id: 1 turns the page and
 * 2 claims the reward. The tests check that the reward is only claimed on its page and only once
 * per book, and that the menu stops once the held book is replaced. Books are built by
 * StoneBookData.create from a title, text pages and a seeded random.
 */
package com.renvivel.goeticlegacy.common.stonebook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/**
 * Each test builds its own player and book, so no claim carries over between them.
 */
class StoneBookItemTest {

    /**
     * Sums the counts of every inventory slot holding the same item as like, so a reward spread
     * over several stacks is counted in full; other data on the stack is not compared.
     */
    private static int count(ServerPlayer player, ItemStack like) {
        int total = 0;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41720_() == like.m_41720_()) total += stack.m_41613_();
        }
        return total;
    }

    @Test
    void readerTurnsToTheRewardPageAndClaimsEachMineralOnce() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Reader");
        ItemStack book = StoneBookData.create(Component.m_237113_("Annals"),
                List.of(Component.m_237113_("one"), Component.m_237113_("two")), RandomSource.m_216335_(7L));
        player.m_21008_(InteractionHand.MAIN_HAND, book);
        // The reward is read from the book before it is opened, so its count can be compared with
        // what lands in the inventory.
        ItemStack reward = StoneBookData.reward(book, 0);

        book.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        StoneBookMenu menu = assertInstanceOf(StoneBookMenu.class, player.f_36096_);
        // The menu opens on a text page, where button 2 is refused.
        assertFalse(menu.m_6366_(player, 2), "rewards are only claimed on their page");
        menu.m_6366_(player, 1);
        menu.m_6366_(player, 1);
        assertEquals(2, menu.page());

        assertTrue(menu.m_6366_(player, 2));
        assertEquals(reward.m_41613_(), count(player, reward));
        assertFalse(menu.m_6366_(player, 2), "a claimed reward stays claimed");
        assertEquals(reward.m_41613_(), count(player, reward));
        // The book itself records one claimed reward.
        assertEquals(1, StoneBookData.claimed(book));
    }

    @Test
    void theMenuClosesOnceTheBookLeavesItsSlot() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Fickle");
        ItemStack book = StoneBookData.create(Component.m_237113_("Tale"), List.of(Component.m_237113_("page")),
                RandomSource.m_216335_(3L));
        player.m_21008_(InteractionHand.MAIN_HAND, book);
        book.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
        StoneBookMenu menu = assertInstanceOf(StoneBookMenu.class, player.f_36096_);
        assertTrue(menu.m_6875_(player));

        // A new stack built from the book replaces it in the main hand, so the original stack is
        // no longer in the slot the menu watches.
        player.m_21008_(InteractionHand.MAIN_HAND, book.m_41777_());

        assertFalse(menu.m_6875_(player));
        assertFalse(menu.m_6366_(player, 1));
    }
}
