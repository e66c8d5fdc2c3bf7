/*
 * Checks the shadow state that the vizier book sets through VizierShadowService. A use makes the
 * shadow active, and a second use ends it and leaves the book on cooldown. Left alone, the shadow
 * lapses a hundred ticks after it starts. A shadow ended by logging out still leaves the book
 * cooling for the returning player. Game time is set explicitly, so each step lands on a known
 * tick.
 */
package com.renvivel.goeticlegacy.common.item.book;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class VizierShadowServiceTest {

    private static ServerPlayer vizier(ServerLevel level, String name) {
        ServerPlayer player = TestGame.player(level, name);
        player.m_7678_(0.5, 64, 0.5, 0, 0);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.VIZIER_BOOK.get()));
        return player;
    }

    private static void use(ServerLevel level, ServerPlayer player) {
        player.m_5810_();
        player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
    }

    /**
     * Sets the clock one short and ticks once, so the tick runs at the named time; for example,
     * 1010 sets 1009 and then ticks.
     */
    private static void tick(ServerLevel level, ServerPlayer player, long time) {
        TestGame.setGameTime(level, time - 1);
        TestGame.tick(level, 1);
    }

    @Test
    void theBookCastsTheReaderAsAShadowUntilReadAgainThenRests() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = vizier(level, "Vizier");
        TestGame.setGameTime(level, 1000);

        use(level, player);
        assertTrue(VizierShadowService.isActive(player));
        // At 1010, ten ticks after the start at 1000 and well inside its hundred ticks, the second
        // use ends the shadow early.
        tick(level, player, 1010);
        use(level, player);
        assertFalse(VizierShadowService.isActive(player));
        assertTrue(player.m_36335_().m_41519_(ModItems.VIZIER_BOOK.get()));

        // At 1020 the book is still cooling, so this use must not start a new shadow.
        tick(level, player, 1020);
        use(level, player);
        assertFalse(VizierShadowService.isActive(player));
    }

    @Test
    void theShadowFadesAfterItsHundredTicks() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = vizier(level, "Fading");
        TestGame.setGameTime(level, 1000);
        use(level, player);

        // Started at 1000, the shadow still holds at 1099 and is gone at 1100, exactly 100 ticks
        // on.
        tick(level, player, 1099);
        assertTrue(VizierShadowService.isActive(player));
        tick(level, player, 1100);
        assertFalse(VizierShadowService.isActive(player));
    }

    @Test
    void aShadowCutShortByLoggingOutStillCoolsTheBookOnTheNextLogin() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = vizier(level, "Leaver");
        TestGame.setGameTime(level, 1000);
        use(level, player);
        tick(level, player, 1020);
        // The logout in the test name happens here, 20 ticks into the shadow.
        level.m_7654_().m_6846_().m_11286_(player);

        TestGame.setGameTime(level, 1300);
        // A new ServerPlayer with the same name, made at 1300, is the returning reader; the
        // cooldown must still be in force 300 ticks after the start, so whatever holds it has to
        // outlive the old player object.
        ServerPlayer back = vizier(level, "Leaver");
        use(level, back);
        assertFalse(VizierShadowService.isActive(back));
        assertTrue(back.m_36335_().m_41519_(ModItems.VIZIER_BOOK.get()));
    }
}
