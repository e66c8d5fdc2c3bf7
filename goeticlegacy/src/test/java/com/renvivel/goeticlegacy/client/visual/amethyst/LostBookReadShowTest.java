package com.renvivel.goeticlegacy.client.visual.amethyst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.client.message.ClientMessageManager;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketAmethystRead;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.HeardSounds;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.lang.reflect.Field;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class LostBookReadShowTest {
    /** Client ticks, each followed by a frame: the client level's clock ticks on with them. */
    private static void frames(int count) {
        for (int i = 0; i < count; i++) {
            TestGame.clientTick();
            TestGame.renderLevel(0.0F);
        }
    }

    @Test
    void readingTheLostBookPlaysTheAmethystShowOnTheReadersClient() throws ReflectiveOperationException {
        TestGame.clientSetup();
        TestGame.registerShaders();
        TestGame.localPlayer("Client Reader");
        ServerLevel level = TestGame.level();
        // A world saved at tick 1000: the reader's join gives the client that clock.
        TestGame.setGameTime(level, 1000);
        TestGame.withClient(() -> TestGame.player(level, "Client Reader"));
        ServerPlayer reader = level.m_6907_().get(0);
        reader.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.LOST_BOOK.get()));
        ClientMessageManager.MessageSlot.BOTTOM_LEFT.close();

        try (HeardSounds heard = HeardSounds.listen()) {
            // The reader's client asks the server to use the book in the off hand.
            TestGame.withClient(() -> reader.f_8906_.handleUseItem(new ServerboundUseItemPacket(InteractionHand.OFF_HAND)));
            assertTrue(TestGame.lastSent(ModNetwork.INSTANCE, PacketAmethystRead.class).leftHand());
            assertEquals(1, AmethystReadVisual.SHOWS.size());

            // A frame after each client tick. Three seconds in, the reader's warmth is drawn: the post copies
            // the frame's colour and depth and composites.
            frames(60);
            Field frame = AmethystPost.class.getDeclaredField("frame");
            frame.setAccessible(true);
            assertNotNull(frame.get(null), "the post composited this frame");

            frames(59);
            assertNull(ClientMessageManager.MessageSlot.BOTTOM_LEFT.getText());
            frames(1);
            assertEquals(Component.m_237115_("message.goeticlegacy.amethyst_read.complete").getString(),
                    ClientMessageManager.MessageSlot.BOTTOM_LEFT.getText().getString());
            assertEquals(12, heard.ids().stream().filter(id -> id.m_135815_().endsWith("_owner")).count(),
                    "all twelve crystal cues played for the reader");
            frames(12);
        }
        assertTrue(AmethystReadVisual.SHOWS.isEmpty());
    }
}
