/*
 * Checks the Tears End item on the test server and client: its sound reaches a client within
 * hearing range but not one beyond it, and eating it starts a show on the eater's client that is
 * drawn over the main render target each frame until it ends. The eat helper puts the item in the
 * main hand, handles a use packet as the server would get it from the client, and ticks 32 times
 * so eating finishes. The show's time reads -1 when no show runs, which is how its start and end
 * are checked.
 */
package com.renvivel.goeticlegacy.client.visual.tearsend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.HeardSounds;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

class TearsEndShowTest {
    /** The player's client asks the server to use the tear in the main hand; eaten after its 32 ticks. */
    private static void eat(ServerLevel level, ServerPlayer player) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.TEARS_END.get()));
        TestGame.withClient(() -> {
            player.f_8906_.handleUseItem(new ServerboundUseItemPacket(InteractionHand.MAIN_HAND));
            TestGame.tick(level, 32);
        });
    }

    @Test
    void theTearIsHeardOnTheClientOfAPlayerNearbyAndNotOnOneFarOff() {
        ServerLevel level = TestGame.level();
        ServerPlayer first = TestGame.player(level, "First Mourner");
        ServerPlayer second = TestGame.player(level, "Second Mourner");
        // The tear's sound (volume 4) carries 64 blocks.
        TestGame.player(level, "Client Near").m_6034_(first.m_20185_() + 40, first.m_20186_(), first.m_20189_());
        // 40 blocks is inside the 64 blocks a volume of 4 carries (16 per unit of volume); 70
        // blocks is past it.
        TestGame.player(level, "Client Far").m_6034_(first.m_20185_() + 70, first.m_20186_(), first.m_20189_());
        try (HeardSounds heard = HeardSounds.listen()) {
            // The local player is the far client while the first tear is eaten, so only that
            // client could have heard it.
            TestGame.localPlayer("Client Far");
            eat(level, first);
            assertFalse(heard.ids().contains(SoundEvents.f_11736_.m_11660_()), "70 blocks off, the client hears nothing");

            TestGame.localPlayer("Client Near");
            eat(level, second);
            SoundInstance tear = heard.played.stream().filter(s -> s.m_7904_().equals(SoundEvents.f_11736_.m_11660_()))
                    .findFirst().orElseThrow();
            // The sound's x equals the second mourner's, so it plays at the eater rather than at
            // the listener.
            assertEquals(second.m_20185_(), tear.m_7772_(), 1e-9, "played where the mourner ate it");
        }
    }

    @Test
    void eatingTearsEndPlaysItsShowOverFramesToItsEnd() throws InterruptedException {
        Minecraft minecraft = TestGame.clientSetup();
        TestGame.registerShaders();
        TestGame.localPlayer("Client Mourner");
        ServerLevel level = TestGame.level();
        TestGame.withClient(() -> TestGame.player(level, "Client Mourner"));
        ServerPlayer mourner = level.m_6907_().get(0);

        // Eaten, the server tells the mourner's client.
        eat(level, mourner);
        // Any time from zero up means the show began; -1 means none is running.
        assertTrue(TearsEndVisual.time(minecraft) >= 0.0F, "the show started");

        // Frames for a while past the show's 6.4 seconds: each composites the tear over the frame.
        float last = 0.0F;
        // The loop is timed by the wall clock, since the show's time is in seconds; seven seconds
        // leaves slack past its 6.4 seconds, with frames 20 ms apart.
        for (long end = System.nanoTime() + 7_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            TestGame.renderLevel(0.0F);
            // The binding is only checked while the show runs; after it ends the time reads -1 and
            // nothing is composited.
            if (TearsEndVisual.time(minecraft) >= 0.0F) {
                // Drawn over the game's picture: the frame's main render target, bound again after the composite.
                assertEquals(minecraft.m_91385_().f_83920_, GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING),
                        "the tear is composited over the main render target");
            }
            // last keeps the largest time seen, because the final frames read -1.
            last = Math.max(last, TearsEndVisual.time(minecraft));
        }
        assertTrue(last > 6.0F, "the show ran over the frames to its end, last seen at " + last + " s");
        assertEquals(-1.0F, TearsEndVisual.time(minecraft));
    }
}
