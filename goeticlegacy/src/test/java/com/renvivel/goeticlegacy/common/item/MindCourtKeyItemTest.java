/*
 * Tests the mind court key's round trip between the overworld and the court level. The first test
 * calls m_7203_ directly on the server: from (10.5, 64, -3.5) the player lands at block (0, 1, 0)
 * in the court, and a second call returns him to block (10, 64, -4). The other tests go through
 * the client's key press via TestGame.click, starting the player in the court through
 * keyHolderInTheCourtWithHisClient. They check that the client's level, position and held key
 * follow the server.
 */
package com.renvivel.goeticlegacy.common.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class MindCourtKeyItemTest {

    @Test
    void keyEntersTheCourtAndBringsThePlayerBackToWhereTheyEntered() {
        ServerLevel overworld = TestGame.level();
        ServerLevel court = overworld.m_7654_().m_129880_(MindCourtKeyItem.MIND_COURT_LEVEL_KEY);
        // The stone at the court's origin floors the arrival block (0, 1, 0), and the one at (10,
        // 63, -4) is what the player stands on before leaving.
        court.m_46597_(new BlockPos(0, 0, 0), Blocks.f_50069_.m_49966_());
        overworld.m_46597_(new BlockPos(10, 63, -4), Blocks.f_50069_.m_49966_());
        ServerPlayer player = TestGame.player(overworld, "Keeper");
        player.m_6034_(10.5, 64, -3.5);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIND_COURT_KEY.get()));

        player.m_21205_().m_41720_().m_7203_(overworld, player, InteractionHand.MAIN_HAND);
        assertSame(court, player.m_9236_());
        // The block position is checked, not exact coordinates, so any point inside block (0, 1,
        // 0) passes.
        assertEquals(new BlockPos(0, 1, 0), player.m_20183_());

        player.m_21205_().m_41720_().m_7203_(court, player, InteractionHand.MAIN_HAND);
        assertSame(overworld, player.m_9236_());
        // The return goes to the block the player left: x 10.5 and z -3.5 round down to 10 and -4.
        assertEquals(new BlockPos(10, 64, -4), player.m_20183_());
    }

    /**
     * A player of the name on the court's floor at (0.5, 1, 0.5), the key in his hand, his client logged in as
     * him; the overworld's spawn has a floor.
     */
    private static ServerPlayer keyHolderInTheCourtWithHisClient(String name) {
        ServerLevel overworld = TestGame.level();
        ServerLevel court = overworld.m_7654_().m_129880_(MindCourtKeyItem.MIND_COURT_LEVEL_KEY);
        court.m_46597_(new BlockPos(0, 0, 0), Blocks.f_50069_.m_49966_());
        // A floor at y -1 under the overworld's origin puts the arrival at y 0, as the Vec3 (0.5,
        // 0, 0.5) checks below expect.
        overworld.m_46597_(new BlockPos(0, -1, 0), Blocks.f_50069_.m_49966_());
        ServerPlayer player = TestGame.player(court, name);
        player.m_6034_(0.5, 1, 0.5);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.MIND_COURT_KEY.get()));
        TestGame.localPlayer(name);
        return player;
    }

    @Test
    void theKeysUserSentOutOfTheCourtStandsOnHisClientWhereTheServerPutHim() {
        net.minecraft.client.Minecraft minecraft = TestGame.clientSetup();
        ServerPlayer player = keyHolderInTheCourtWithHisClient("Keeper");
        ServerLevel overworld = player.f_8924_.m_129783_();

        // With no place of entry recorded, the key sends him to the overworld's spawn.
        TestGame.withClient(() -> TestGame.click(minecraft.f_91066_.f_92095_, null));
        assertSame(overworld, player.m_9236_());
        assertSame(overworld.m_46472_(), minecraft.f_91074_.m_9236_().m_46472_());
        assertEquals(new net.minecraft.world.phys.Vec3(0.5, 0, 0.5), minecraft.f_91074_.m_20182_(), "on his client");
        assertEquals(new net.minecraft.world.phys.Vec3(0.5, 0, 0.5), player.m_20182_(), "on the server, after his client's move");
    }

    @Test
    void theKeysUserSentOutOfTheCourtHoldsItOnHisClientAndGoesBackWithIt() {
        net.minecraft.client.Minecraft minecraft = TestGame.clientSetup();
        ServerPlayer player = keyHolderInTheCourtWithHisClient("Traveller");
        ServerLevel court = player.m_284548_();

        TestGame.withClient(() -> TestGame.click(minecraft.f_91066_.f_92095_, null));
        assertSame(player.f_8924_.m_129783_(), player.m_9236_());
        // The key must still be in the client player's main hand after the level change, because
        // the next click uses it again to go back.
        assertSame(ModItems.MIND_COURT_KEY.get(), minecraft.f_91074_.m_21205_().m_41720_(), "in his client's hand");

        TestGame.withClient(() -> TestGame.click(minecraft.f_91066_.f_92095_, null));
        assertSame(court, player.m_9236_());
        assertSame(court.m_46472_(), minecraft.f_91074_.m_9236_().m_46472_());
    }
}
