package com.renvivel.goeticlegacy.client.starfall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallBoundaryRules;
import com.renvivel.goeticlegacy.network.starfall.PacketStarfallBoundary;
import com.renvivel.goeticlegacy.network.starfall.StarfallBoundaryNetwork;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StarfallBoundaryClientTest {
    private static final StarfallBoundaryRules.Settings SETTINGS =
            new StarfallBoundaryRules.Settings(20, 30, 20, 30, 0, 40, 0.05, 0.3, 0.2);
    private static final Vec3 CENTER = new Vec3(0, 64, 0);
    private static final Vec3 OUTWARD = new Vec3(0.8, 0.3, 0.5);
    private LocalPlayer player;
    private ServerPlayer server;

    @BeforeEach
    void setUp() {
        TestGame.clientSetup();
        server = TestGame.player(TestGame.level(), "Client Stargazer");
        player = TestGame.localPlayer("Client Stargazer");
    }

    /** The boundary snapshot that the server sends the player for a body and the tick that takes it in. */
    private void receive(ResourceLocation dimension, int bodyId, UUID bodyUuid, long serverTick) {
        receive(server, dimension, bodyId, bodyUuid, serverTick);
    }

    /** The boundary snapshot for a body, sent to the given player, and the client tick after it. */
    private void receive(ServerPlayer addressee, ResourceLocation dimension, int bodyId, UUID bodyUuid, long serverTick) {
        PacketStarfallBoundary packet = new PacketStarfallBoundary(dimension, bodyId, bodyUuid, serverTick,
                StarfallBoundaryRules.force(SETTINGS, 25, 12, 6), 0.5, 0.2, CENTER, SETTINGS);
        TestGame.withClient(() -> StarfallBoundaryNetwork.send(addressee, packet));
        TestGame.clientTick();
    }

    /** The player's motion after the client ticks that the run gives, from the same place and outward motion each time. */
    private Vec3 motionAfter(Runnable ticks) {
        player.m_6034_(25, 70, 12);
        player.m_20256_(OUTWARD);
        ticks.run();
        return player.m_20184_();
    }

    private static double outward(Vec3 motion) {
        return (25 * motion.f_82479_ + 12 * motion.f_82481_) / Math.hypot(25, 12);
    }

    private ResourceLocation overworld() {
        return player.m_9236_().m_46472_().m_135782_();
    }

    @Test
    void aBoundaryFromTheServerBendsThePlayersMotionBackInside() {
        Vec3 free = motionAfter(TestGame::clientTick);
        Vec3 bent = motionAfter(() -> receive(overworld(), player.m_19879_(), player.m_20148_(), 0));
        assertTrue(outward(bent) < outward(free), outward(bent) + " < " + outward(free));
    }

    /**
     * The player, on a floor a block above the centre 28.5 blocks out, walks outward (facing +x, the forward key
     * held, the jump key too in the last five) for 20 client ticks, each of which takes in a fresh boundary when
     * there is one: where he gets to, and how high.
     */
    private Vec3 walk(boolean boundary) {
        for (int x = 26; x < 34; x++) player.m_9236_().m_7731_(new BlockPos(x, 64, 0), Blocks.f_50069_.m_49966_(), 3);
        Options keys = TestGame.client().f_91066_;
        player.m_7678_(28.5, 65, 0.5, -90, 0);
        player.m_20256_(Vec3.f_82478_);
        double top = 65;
        TestGame.press(keys.f_92085_, true);
        for (int i = 0; i < 20; i++) {
            if (i == 15) TestGame.press(keys.f_92089_, true);
            if (boundary) receive(overworld(), player.m_19879_(), player.m_20148_(), player.m_9236_().m_46467_());
            else TestGame.clientTick();
            top = Math.max(top, player.m_20186_());
        }
        TestGame.press(keys.f_92085_, false);
        TestGame.press(keys.f_92089_, false);
        return new Vec3(player.m_20185_(), top, 0);
    }

    @Test
    void aWalkingPlayerIsHeldInsideTheBoundaryAndCannotJumpAboveItsCentre() {
        Vec3 free = walk(false);
        assertTrue(free.f_82479_ > 30 && free.f_82480_ > 65, "walks out past the full radius, and jumps: " + free);
        Vec3 held = walk(true);
        assertTrue(held.f_82479_ < 30 && held.f_82480_ == 65, "held inside, on the floor: " + held);
    }

    @Test
    void aBoundarySentToAnotherLoggedInPlayerDoesNotReachThisClient() {
        ServerPlayer other = TestGame.player(server.m_284548_(), "Other Stargazer");
        Vec3 free = motionAfter(TestGame::clientTick);
        assertEquals(free, motionAfter(() -> receive(other, overworld(), player.m_19879_(), player.m_20148_(), 0)),
                "the other player's boundary leaves this client's motion as it was");
    }

    @Test
    void aBoundaryForAnotherWorldBodyOrAnOldTickIsIgnored() {
        Vec3 ignored = motionAfter(() -> {
            receive(new ResourceLocation("minecraft", "the_nether"), player.m_19879_(), player.m_20148_(), 0);
            receive(overworld(), player.m_19879_() + 1, player.m_20148_(), 0);
            receive(overworld(), player.m_19879_(), UUID.randomUUID(), 0);
            // The client's clock is at 4 by this tick: 41 ticks off.
            receive(overworld(), player.m_19879_(), player.m_20148_(), 45);
        });
        assertEquals(motionAfter(() -> {
            for (int i = 0; i < 4; i++) TestGame.clientTick();
        }), ignored);
    }
}
