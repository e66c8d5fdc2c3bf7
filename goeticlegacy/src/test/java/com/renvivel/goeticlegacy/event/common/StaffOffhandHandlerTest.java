/*
 * Checks that a goetic staff in the off-hand multiplies the player's attack damage by 1.25, that
 * the boost is applied once and not again on later ticks, and that moving the staff to the main
 * hand leaves only the item's own flat damage. Every reading first advances the server one tick so
 * changes made on that tick are seen.
 */
package com.renvivel.goeticlegacy.event.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** A goetic staff in the off-hand makes the player's hits a quarter stronger, once, while it stays there. */
class StaffOffhandHandlerTest {
    /**
     * Ticks the player's own level once, then reads the attack damage attribute.
     */
    private static double attackAfterTick(ServerPlayer player) {
        TestGame.tick(player.m_284548_(), 1);
        return player.m_21133_(Attributes.f_22281_);
    }

    @Test
    void anOffhandStaffRaisesAttackDamageByAQuarterUntilItLeavesTheOffhand() {
        ServerPlayer player = TestGame.player(TestGame.level(), "Staff Wielder");
        double base = attackAfterTick(player);

        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.WILD_BIOME_STAFF.get()));
        assertEquals(base * 1.25, attackAfterTick(player), 1e-9);
        assertEquals(base * 1.25, attackAfterTick(player), 1e-9, "not stacked tick after tick");

        // Moves the staff into the main hand and empties the off-hand. The expected base + 6 is
        // the staff's own main-hand damage added flat, with no quarter multiplier.
        player.m_21008_(InteractionHand.MAIN_HAND, player.m_21206_());
        player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        assertEquals(base + 6, attackAfterTick(player), 1e-9, "a staff in the main hand gives only its own damage");
    }
}
