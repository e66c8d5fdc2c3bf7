/*
 * Checks that the geomancy research scroll's m_7203_ starts a use (m_6117_ true) for a player
 * standing at a sage arena discovered in the personal court level, and not for a player in the
 * overworld. The arena is registered at (20, 64, 20) under a random UUID. The visitor stands at
 * (20.5, 64, 20.5), the centre of that block.
 */
package com.renvivel.goeticlegacy.common.item;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.entity.sage.arena.SageArenaData;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class GeomancyResearchScrollItemTest {

    @Test
    void nearADiscoveredSageArenaTheScrollStartsTheSummoningUseOnlyThere() {
        ServerLevel overworld = TestGame.level();
        ServerLevel court = overworld.m_7654_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        SageArenaData.get(court).discover(UUID.randomUUID(), new BlockPos(20, 64, 20));
        ItemStack scroll = new ItemStack(ModItems.GEOMANCY_RESEARCH_SCROLL.get());

        ServerPlayer outside = TestGame.player(overworld, "Wanderer");
        outside.m_21008_(InteractionHand.MAIN_HAND, scroll);
        // No arena is known in the overworld, so this call must leave m_6117_ false.
        scroll.m_41720_().m_7203_(overworld, outside, InteractionHand.MAIN_HAND);
        assertFalse(outside.m_6117_());

        ServerPlayer visitor = TestGame.player(court, "Visitor");
        visitor.m_6034_(20.5, 64, 20.5);
        // The same stack passes to the visitor, so whatever the overworld call did not do, it did
        // not start a use.
        visitor.m_21008_(InteractionHand.MAIN_HAND, scroll);
        scroll.m_41720_().m_7203_(court, visitor, InteractionHand.MAIN_HAND);
        assertTrue(visitor.m_6117_());
    }
}
