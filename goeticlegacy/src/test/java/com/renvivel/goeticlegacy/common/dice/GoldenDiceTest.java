/*
 * Uses golden dice and coins through Item#use on the server. A standing D20 use must send a
 * PacketGoldenDiceRoll with a face from 1 to 20, start the item cooldown and keep the stack. A
 * sneaking use throws one item as a ThrownGoldenDice entity. Coins can only be thrown one at a
 * time; using a stack of two fails.
 */
package com.renvivel.goeticlegacy.common.dice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketGoldenDiceRoll;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class GoldenDiceTest {

    private static long thrownDice(ServerLevel level) {
        long count = 0;
        // Counts thrown dice among all the level's entities, coins included.
        for (Entity entity : level.m_8583_()) if (entity instanceof ThrownGoldenDice) count++;
        return count;
    }

    @Test
    void rollingADieSendsAFaceWithinItsSidesAndStartsTheCooldown() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Roller");
        ItemStack die = new ItemStack(ModItems.GOLDEN_D20.get(), 2);
        player.m_21008_(InteractionHand.MAIN_HAND, die);

        die.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);

        // The last roll packet sent on the mod channel.
        PacketGoldenDiceRoll roll = TestGame.lastSent(ModNetwork.INSTANCE, PacketGoldenDiceRoll.class);
        // The packet identifies the die by the DiceKind ordinal.
        assertEquals(DiceKind.D20.ordinal(), roll.kindId());
        assertTrue(roll.face() >= 1 && roll.face() <= 20 && roll.valid());
        assertTrue(player.m_36335_().m_41519_(die.m_41720_()));
        // A second use while the cooldown runs returns FAIL.
        assertEquals(InteractionResult.FAIL,
                die.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND).m_19089_(), "cooling down");
        assertEquals(2, die.m_41613_(), "a roll keeps the die");
    }

    @Test
    void sneakingThrowsOneDieOrCoinButAStackOfCoinsCannotBeFlipped() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Thrower");
        player.m_20260_(true);
        ItemStack die = new ItemStack(ModItems.GOLDEN_D6.get(), 2);
        player.m_21008_(InteractionHand.MAIN_HAND, die);

        die.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertEquals(1, thrownDice(level));
        // One of the two dice leaves the stack.
        assertEquals(1, die.m_41613_());

        ItemStack coins = new ItemStack(ModItems.GOLDEN_COIN.get(), 2);
        player.m_21008_(InteractionHand.MAIN_HAND, coins);
        assertEquals(InteractionResult.FAIL, coins.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND).m_19089_());
        // With the stack down to one coin the flip goes through, a second thrown entity appears
        // and the stack ends empty.
        coins.m_41764_(1);
        coins.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertEquals(2, thrownDice(level));
        assertTrue(coins.m_41619_());
    }
}
