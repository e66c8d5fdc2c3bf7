package com.renvivel.goeticlegacy.client.renderer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.block.entity.StatueBlockEntity;
import com.renvivel.goeticlegacy.registries.ModBlocks;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StatueBlockInteractionTest {
    private static final BlockPos STATUE = new BlockPos(0, 64, 0);
    private Minecraft minecraft;
    private LocalPlayer player;
    private ServerLevel server;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        player = TestGame.localPlayer("Client Statue Owner");
        server = TestGame.level();
        minecraft.m_91152_(null);
        minecraft.f_91072_ = new MultiPlayerGameMode();
        // Two blocks north of a cavalry statue, looking south at it.
        player.m_6034_(0.5, 64, -2.5);
    }

    @AfterEach
    void noGameMode() {
        TestGame.press(minecraft.f_91066_.f_92090_, false);
        minecraft.f_91072_ = null;
    }

    /** A cavalry statue placed on the server by the given player (who then owns it), and the next server tick that sends it to the client. */
    private void statue(ServerPlayer placer) {
        var lower = ModBlocks.STATUE_CAVALRY.get().m_49966_();
        server.m_7731_(STATUE, lower, 3);
        ModBlocks.STATUE_CAVALRY.get().m_6402_(server, STATUE, lower, placer, ItemStack.f_41583_);
        TestGame.withClient(() -> TestGame.tick(server, 1));
    }

    /** A click of the use key looking at the statue: whether it turned the statue's pose on the server. */
    private boolean use() {
        int pose = ((StatueBlockEntity) server.m_7702_(STATUE)).pose();
        TestGame.click(minecraft.f_91066_.f_92095_, new BlockHitResult(Vec3.m_82512_(STATUE), Direction.NORTH, STATUE, false));
        return ((StatueBlockEntity) server.m_7702_(STATUE)).pose() != pose;
    }

    @Test
    void theOwnerUsesHisCavalryStatueWithinReachSneakingToLightItAndOthersUseTheirHandAsUsual() {
        ServerPlayer owner = TestGame.player(server, "Client Statue Owner");
        owner.m_6034_(0.5, 64, -2.5);
        statue(owner);
        assertTrue(use());
        // The sneak key held through a tick: the server's player sneaks, and the use lights the statue instead.
        TestGame.press(minecraft.f_91066_.f_92090_, true);
        TestGame.clientTick();
        boolean glow = ((StatueBlockEntity) server.m_7702_(STATUE)).glow();
        assertFalse(use(), "a sneaking use keeps the pose");
        assertNotEquals(glow, ((StatueBlockEntity) server.m_7702_(STATUE)).glow());
        TestGame.press(minecraft.f_91066_.f_92090_, false);
        TestGame.clientTick();
        player.m_6034_(0.5, 64, -9.5);
        assertFalse(use());
        player.m_6034_(0.5, 64, -2.5);

        statue(TestGame.player(server, "Statue Stranger"));
        assertFalse(use());
    }
}
