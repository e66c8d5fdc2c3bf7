/*
 * Checks the wild biome staff's client hook over ticks that share one static state. While the
 * staff is in a hand, the client tick puts the golden box on the block being aimed at, with that
 * block's biome name. Once the staff leaves the hand, the box is cleared. The chunks and their
 * biomes reach the client from the server first.
 */
package com.renvivel.goeticlegacy.client.gui.biome;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvivel.goeticlegacy.client.prefab.BlockTargetRenderer;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ClientWildBiomeStaffEventsTest {

    @Test
    void inRecordModeTheGoldenBoxFollowsTheAimWhileTheStaffIsHeldAndGoesWithIt() {
        TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        TestGame.player(level, "Client Wild Staff").m_6034_(0.5, 70, 0.5);
        LocalPlayer player = TestGame.localPlayer("Client Wild Staff");
        // The golden box is static and lives across tests, so it is cleared here to make sure the
        // value read below comes from this test's tick.
        BlockTargetRenderer.clearGoldenBox();
        player.m_6034_(0.5, 70, 0.5);
        // The staff goes in the off hand, so the hook must also look past the main hand.
        player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.WILD_BIOME_STAFF.get()));
        // The chunks around the player come from the server with their biomes (the flat overworld's plains).
        TestGame.withClient(() -> TestGame.tick(level, 2));

        // One client tick is enough to place the box. Nothing is drawn.
        TestGame.clientTick();
        // Nothing is in reach, so the aim is ten blocks ahead of the eyes.
        BlockPos aim = BlockPos.m_274446_(player.m_20154_().m_82490_(10.0).m_82549_(player.m_20299_(1.0F)));
        assertEquals(aim, BlockTargetRenderer.getGoldenBoxPos());
        assertEquals(Component.m_237115_("biome.minecraft.plains"), BlockTargetRenderer.getBiomeDisplayName());

        // Emptying the off hand must clear the box on the very next tick.
        player.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
        TestGame.clientTick();
        assertNull(BlockTargetRenderer.getGoldenBoxPos());
    }
}
