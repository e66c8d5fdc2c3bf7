/*
 * Tests what happens when the patriarch book is used from the main hand on a server level. A use
 * must return CONSUME, bring two BurningHoglin owned by the reader, put the book on cooldown and
 * be refused with FAIL while that cooldown holds. The same two hoglins must also reach the
 * client's level, and the holder must come through fire and lava unhurt. Each test builds a fresh
 * level and reader through zealot, drives the item through use, and counts summons through
 * hoglins.
 */
package com.renvivel.goeticlegacy.common.item.book;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.Polarice3.Goety.common.entities.neutral.BurningHoglin;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class PatriarchBookAssaultTest {

    /**
     * Fills the 17 by 17 square at height 63 (x and z from -8 to 8, 289 positions) with
     * Blocks.f_50069_ and sets the reader at 0.5, 64, 0.5, just above its centre, so there is
     * ground on every side for the summons.
     */
    private static ServerPlayer zealot(ServerLevel level) {
        for (int x = -8; x <= 8; x++)
            for (int z = -8; z <= 8; z++)
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer player = TestGame.player(level, "Zealot");
        player.m_7678_(0.5, 64, 0.5, 0.0F, 0.0F);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PATRIARCH_BOOK.get()));
        return player;
    }

    /**
     * Calls the held item's use method directly, with no packet path, and reduces its return to
     * the InteractionResult that the tests compare with assertSame.
     */
    private static InteractionResult use(ServerLevel level, ServerPlayer player) {
        return player.m_21205_().m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_();
    }

    /**
     * The filter h -> true keeps every BurningHoglin in the region, owned or not, so any ownership
     * check is left to the caller.
     */
    private static List<BurningHoglin> hoglins(ServerLevel level, ServerPlayer player) {
        return level.m_6443_(BurningHoglin.class, player.m_20191_().m_82400_(16), h -> true);
    }

    @Test
    void theWritCallsTwoBurningHoglinsAtTheReadersSides() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = zealot(level);

        assertSame(InteractionResult.CONSUME, use(level, player));
        List<BurningHoglin> called = hoglins(level, player);
        assertEquals(2, called.size());
        // Both hoglins must name this very player as true owner and stand no lower than 64, the
        // height of the reader's feet.
        assertTrue(called.stream().allMatch(h -> h.getTrueOwner() == player && h.m_20186_() >= 64.0));
        assertTrue(player.m_36335_().m_41519_(ModItems.PATRIARCH_BOOK.get()));
    }

    @Test
    void theHoglinsTheWritCallsAreDrawnInTheReadersFrame() {
        net.minecraft.client.Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        ServerPlayer player = zealot(level);
        TestGame.localPlayer("Zealot");
        minecraft.m_91152_(null);
        TestGame.lookAt(null);
        TestGame.press(minecraft.f_91066_.f_92095_, true);
        TestGame.withClient(TestGame::clientTick);
        TestGame.press(minecraft.f_91066_.f_92095_, false);
        TestGame.withClient(() -> TestGame.tick(level, 1));

        // get(0) throws on an empty list, so a press that summoned nothing fails here before the
        // client-side count.
        TestGame.lookAt(hoglins(level, player).get(0).m_20182_());
        TestGame.renderLevel(0.0F);
        // Counts in the client's own level with the same widening of 16, so the two hoglins must
        // exist on both sides.
        assertEquals(2, minecraft.f_91073_.m_6443_(BurningHoglin.class, minecraft.f_91074_.m_20191_().m_82400_(16), h -> true).size());
    }

    @Test
    void theWritRestsWhileOnCooldown() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = zealot(level);
        use(level, player);

        // There are no ticks between the two uses, so the first use's cooldown still holds; the
        // unchanged count of two shows the refused use summoned nothing.
        assertSame(InteractionResult.FAIL, use(level, player));
        assertEquals(2, hoglins(level, player).size());
    }

    @Test
    void theReaderTakesNoFireOrLavaDamage() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = zealot(level);
        var skeleton = net.minecraft.world.entity.EntityType.f_20497_.m_20615_(level);
        skeleton.m_6034_(0.5, 64, 0.5);
        level.m_7967_(skeleton);

        // The reader stands in fire (a fire-immune mob beside him), then in lava, then burns on for two seconds.
        for (var block : new net.minecraft.world.level.block.Block[] {Blocks.f_50083_, Blocks.f_49991_, Blocks.f_50016_}) {
            // Each block replaces the one at the player's own position; the two hazards get one
            // tick each and f_50016_ gets 40, so 42 ticks in all.
            level.m_7731_(player.m_20183_(), block.m_49966_(), 3);
            TestGame.tick(level, block == Blocks.f_50016_ ? 40 : 1);
        }
        // The player must really be burning, so the full health checked below shows protection
        // rather than a fire that never took hold.
        assertTrue(player.m_6060_(), "set burning");
        assertEquals(player.m_21233_(), player.m_21223_());
        assertEquals(skeleton.m_21233_(), skeleton.m_21223_(), "the fire-immune mob is unhurt");
    }
}
