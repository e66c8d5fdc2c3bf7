/*
 * Tests the entity duel debug stick, where each pick is a right-click with the stick on a mob. The
 * recorded pairing is read back through EntityDuelDebugService.opponent. A pick on a second mob
 * pairs it with the first both ways, and a sneaking pick ends the duel. A player without the
 * rights flag set in the first test gets no pairing.
 */
package com.renvivel.goeticlegacy.common.item.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.entity.debug.EntityDuelDebugService;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.Optional;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class EntityDuelDebugStickItemTest {

    /**
     * Right-clicks the mob with whatever the player holds in the main hand.
     */
    private static void click(ServerPlayer player, Mob mob) {
        TestGame.interact(player, mob, InteractionHand.MAIN_HAND);
    }

    /**
     * Spawns a fresh wither skeleton so each pick has a live mob in the level.
     */
    private static Mob mob(ServerLevel level) {
        Mob mob = new WitherSkeleton(EntityType.f_20497_, level);
        level.m_7967_(mob);
        return mob;
    }

    @Test
    void twoPicksSetTwoMobsAgainstEachOtherAndASneakingPickStopsTheDuel() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Referee");
        // Without this flag, as the second test shows, picks leave no pairing.
        player.m_150110_().f_35937_ = true;
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ENTITY_DUEL_DEBUG_STICK.get()));
        Mob red = mob(level);
        Mob blue = mob(level);

        click(player, red);
        // Picking red twice must not pair it with itself, and the blue pick after that still pairs
        // red with blue.
        click(player, red);
        assertTrue(EntityDuelDebugService.opponent(red).isEmpty(), "the same mob cannot duel itself");
        click(player, blue);
        assertEquals(Optional.of(blue.m_20148_()), EntityDuelDebugService.opponent(red));
        assertEquals(Optional.of(red.m_20148_()), EntityDuelDebugService.opponent(blue));

        // A sneaking pick on blue clears red's opponent as well, so the duel ends from either
        // side.
        player.m_20260_(true);
        click(player, blue);
        assertTrue(EntityDuelDebugService.opponent(red).isEmpty());
    }

    @Test
    void playersWithoutCreativeOrOperatorRightsCannotPick() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "Spectator");
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ENTITY_DUEL_DEBUG_STICK.get()));
        Mob red = mob(level);
        Mob blue = mob(level);

        click(player, red);
        click(player, blue);
        assertTrue(EntityDuelDebugService.opponent(red).isEmpty());
    }
}
