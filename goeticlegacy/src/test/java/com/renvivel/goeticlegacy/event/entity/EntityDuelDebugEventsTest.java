/*
 * Exercises the duel debug stick through real entity interactions. When a player holding the stick
 * in the main hand picks two mobs in turn, each mob should record the other as its opponent, as
 * read back from EntityDuelDebugService. The second half repeats the picks with a player who lacks
 * the debugger's ability flag and expects no duel.
 */
package com.renvivel.goeticlegacy.event.entity;

import static org.junit.jupiter.api.Assertions.*;

import com.renvivel.goeticlegacy.common.entity.debug.EntityDuelDebugService;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The duel debug stick: two right-clicks on mobs make them fight, for players allowed to debug. */
class EntityDuelDebugEventsTest {
    /**
     * Creates a mob of the shown type at (x, 1, 0) and adds it to the level, so each call gives a
     * separate, placed entity.
     */
    static Mob mob(ServerLevel level, double x) {
        Mob mob = EntityType.f_20497_.m_20615_(level);
        mob.m_6034_(x, 1, 0);
        level.m_7967_(mob);
        return mob;
    }

    static void click(ServerPlayer player, Mob target) {
        TestGame.interact(player, target, InteractionHand.MAIN_HAND);
    }

    @Test
    void twoPicksWithTheStickSetTheMobsOnEachOther() {
        ServerLevel level = TestGame.level();
        ServerPlayer debugger = TestGame.player(level, "debugger");
        // Only the debugger gets this ability flag. The visitor below does not, and that is what
        // separates the two outcomes.
        debugger.m_150110_().f_35937_ = true;
        debugger.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ENTITY_DUEL_DEBUG_STICK.get()));
        Mob first = mob(level, 2);
        Mob second = mob(level, -2);

        click(debugger, first);
        assertTrue(EntityDuelDebugService.opponent(first).isEmpty(), "one pick starts nothing");
        click(debugger, second);
        // The pairing is mutual: each mob's opponent is the other mob's UUID.
        assertEquals(second.m_20148_(), EntityDuelDebugService.opponent(first).orElseThrow());
        assertEquals(first.m_20148_(), EntityDuelDebugService.opponent(second).orElseThrow());

        ServerPlayer visitor = TestGame.player(level, "visitor");
        visitor.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ENTITY_DUEL_DEBUG_STICK.get()));
        // New mobs at ±5 keep the visitor's picks apart from the first two, which are already
        // paired.
        Mob third = mob(level, 5);
        Mob fourth = mob(level, -5);
        click(visitor, third);
        click(visitor, fourth);
        assertTrue(EntityDuelDebugService.opponent(third).isEmpty(), "no duel without permission");
    }
}
