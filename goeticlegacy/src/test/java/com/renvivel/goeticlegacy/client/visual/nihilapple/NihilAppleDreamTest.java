package com.renvivel.goeticlegacy.client.visual.nihilapple;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

class NihilAppleDreamTest {
    @Test
    void theDreamsWarpFramesGiveTheScreenItsViewportBack() throws InterruptedException {
        TestGame.clientSetup();
        TestGame.registerShaders();
        TestGame.localPlayer("Client Dreamer");
        ServerLevel level = TestGame.level();
        TestGame.loadModData(level.m_7654_());
        TestGame.withClient(() -> TestGame.player(level, "Client Dreamer"));
        ServerPlayer dreamer = level.m_6907_().get(0);

        // The dreamer's client asks the server to eat the apple in the main hand; eaten after its 32 ticks.
        dreamer.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.NIHIL_APPLE.get()));
        TestGame.withClient(() -> {
            dreamer.f_8906_.handleUseItem(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND));
            TestGame.tick(level, 32);
        });
        TestGame.clientTick();
        assertTrue(NihilAppleVisual.time() >= 0.0, "the dream started");

        // Frames until the dream's warp (from 11.08 s): each warp frame draws the stars at their own
        // 640x360 and then the dream over the whole screen, whose viewport the frame ends with again.
        int[] window = {0, 0, 854, 480};
        int warpFrames = 0;
        for (long end = System.nanoTime() + 12_500_000_000L; warpFrames < 3 && System.nanoTime() < end; Thread.sleep(20)) {
            TestGame.renderLevel(0.0F);
            double t = NihilAppleVisual.time();
            if (t >= NihilAppleTimeline.BLACK_END + 0.05) {
                int[] viewport = new int[4];
                GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
                assertArrayEquals(window, viewport, "the dream drawn over the screen at " + t + " s");
                warpFrames++;
            }
        }
        assertEquals(3, warpFrames, "the dream ran into its warp");
    }
}
