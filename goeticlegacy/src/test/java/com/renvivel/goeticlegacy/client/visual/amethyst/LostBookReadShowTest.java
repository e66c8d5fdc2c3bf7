package com.renvivel.goeticlegacy.client.visual.amethyst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.client.message.ClientMessageManager;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.item.PacketAmethystRead;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.lang.reflect.Field;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class LostBookReadShowTest {
    /** A client tick from the given game time: the client level's clock ticks on to the next. */
    private static void tickAt(LocalPlayer player, long gameTime) {
        TestGame.setGameTime(player.m_9236_(), gameTime);
        TestGame.clientTick();
    }

    @Test
    void readingTheLostBookPlaysTheAmethystShowOnTheReadersClient() throws ReflectiveOperationException {
        TestGame.clientSetup();
        TestGame.clientSubscriber(AmethystReadVisual.class);
        TestGame.clientSubscriber(AmethystRenderer.class);
        TestGame.clientSubscriber(AmethystRenderer.Resources.class);
        TestGame.registerShaders();
        LocalPlayer local = TestGame.localPlayer("Client Reader");
        ServerLevel level = TestGame.level();
        ServerPlayer reader = TestGame.player(level, "Client Reader");
        reader.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ModItems.LOST_BOOK.get()));
        ClientMessageManager.MessageSlot.BOTTOM_LEFT.close();

        TestGame.withClient(() -> ModItems.LOST_BOOK.get().m_7203_(level, reader, InteractionHand.OFF_HAND));
        assertTrue(TestGame.lastSent(ModNetwork.INSTANCE, PacketAmethystRead.class).leftHand());
        assertEquals(1, AmethystReadVisual.SHOWS.size());

        // Three seconds in, the reader's warmth is drawn: the post copies the frame's colour and depth and composites.
        TestGame.setGameTime(local.m_9236_(), 60);
        TestGame.renderLevel(0.0F);
        Field frame = AmethystPost.class.getDeclaredField("frame");
        frame.setAccessible(true);
        assertNotNull(frame.get(null), "the post composited this frame");

        tickAt(local, 118);
        assertNull(ClientMessageManager.MessageSlot.BOTTOM_LEFT.getText());
        tickAt(local, 119);
        assertEquals(Component.m_237115_("message.goeticlegacy.amethyst_read.complete").getString(),
                ClientMessageManager.MessageSlot.BOTTOM_LEFT.getText().getString());
        tickAt(local, 131);
        assertTrue(AmethystReadVisual.SHOWS.isEmpty());
    }
}
