/*
 * Tests the Nihil Bottle item in two ways: drinking it, and using it on a mob through an entity
 * interaction. Each test builds a fresh level and player through TestGame, and holder gives that
 * player a stack of three bottles. The checks then read the stack count, health, the mark's
 * remaining ticks from NihilMarkHelper and, for drinking, the last packet captured on
 * ModNetwork.INSTANCE. Starting from three lets a test tell a spent bottle (two left) from one
 * left alone (three).
 */
package com.renvivel.goeticlegacy.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketNihilBottleConsumed;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import com.renvivel.goeticlegacy.utils.NihilMarkHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class NihilBottleItemTest {

    /**
     * Puts a fresh stack of three bottles into the given hand, so every test starts from the same
     * count.
     */
    private static ServerPlayer holder(ServerLevel level, InteractionHand hand) {
        ServerPlayer player = TestGame.player(level, "Drinker");
        player.m_21008_(hand, new ItemStack(ModItems.NIHIL_BOTTLE.get(), 3));
        return player;
    }

    @Test
    void drinkingTheBottleHurtsAndMarksTheDrinker() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = holder(level, InteractionHand.MAIN_HAND);
        ItemStack bottle = player.m_21205_();

        // The drink takes two calls: the first starts using the item, and the assertion after it
        // proves that use began before the finishing call ends it.
        bottle.m_41720_().m_7203_(level, player, InteractionHand.MAIN_HAND);
        assertTrue(player.m_6117_());
        bottle.m_41720_().m_5922_(bottle, level, player);

        assertEquals(2, bottle.m_41613_());
        // A fresh player has 20 health, so 16.0F means the drink took 4.
        assertEquals(16.0F, player.m_21223_(), 1e-5);
        assertEquals(NihilBottleItem.MARK_DURATION_TICKS, NihilMarkHelper.remainingTicks(player));
        // The last PacketNihilBottleConsumed captured on the channel must carry this drinker's id,
        // so clients learn who drank.
        assertEquals(player.m_20148_(), TestGame.lastSent(ModNetwork.INSTANCE, PacketNihilBottleConsumed.class).playerId());
    }

    @Test
    void rightClickingAMobWithTheBottleFeedsItTheMarkInstead() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = holder(level, InteractionHand.MAIN_HAND);
        LivingEntity mob = EntityType.f_20497_.m_20615_(level);
        level.m_7967_(mob);

        // The bottle reaches the mob through TestGame.interact, the player's entity interaction,
        // not through a direct item call.
        TestGame.interact(player, mob, InteractionHand.MAIN_HAND);
        assertEquals(2, player.m_21205_().m_41613_());
        assertEquals(NihilBottleItem.MARK_DURATION_TICKS, NihilMarkHelper.remainingTicks(mob));
        // The mob's health stays at 20.0F: feeding it the mark does not hurt it the way drinking
        // hurts the player.
        assertEquals(20.0F, mob.m_21223_());
    }

    @Test
    void onlyTheMainHandFeedsAMob() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = holder(level, InteractionHand.OFF_HAND);
        LivingEntity mob = EntityType.f_20497_.m_20615_(level);
        level.m_7967_(mob);

        // With the bottle in the off hand, all three stay and the mob gets no mark.
        TestGame.interact(player, mob, InteractionHand.OFF_HAND);
        assertEquals(3, player.m_21206_().m_41613_());
        assertFalse(NihilMarkHelper.isMarked(mob));
    }
}
