package com.renvivel.goeticlegacy.client.gui.prefabtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionAdjustment;
import com.renvivel.goeticlegacy.common.prefab.interaction.PrefabInteractionPhase;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.prefab.PacketAdjustPrefabInteraction;
import com.renvivel.goeticlegacy.network.prefab.PacketBeginPrefabConfirmation;
import com.renvivel.goeticlegacy.network.prefab.PacketCancelPrefabInteraction;
import com.renvivel.goeticlegacy.network.prefab.PacketPrefabInteractionSync;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientStaffEventsTest {
    private Minecraft minecraft;
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        TestGame.clientSubscriber(ClientStaffEvents.class);
        minecraft.m_91152_(null);
        player = TestGame.localPlayer("Client Prefab Session");
    }

    @AfterEach
    void endSession() {
        minecraft.f_91066_.f_92090_.m_7249_(false);
        sync(null);
    }

    /** The server's view of the player's prefab session, as the client receives it. */
    private static void sync(UUID session) {
        TestGame.sendToClient(ModNetwork.INSTANCE, new PacketPrefabInteractionSync(session,
                session == null ? PrefabInteractionPhase.INACTIVE : PrefabInteractionPhase.OBSERVING, session != null,
                session == null ? null : new BlockPos(4, 64, 4), Rotation.NONE, Mirror.NONE,
                BlockPos.f_121853_, BlockPos.f_121853_, ""));
    }

    /** A click of the key at nothing, and the client tick that handles it. */
    private void press(KeyMapping mapping) {
        TestGame.click(mapping, null);
    }

    private static int sent(Class<?> type) {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == type)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void whileObservingAttackRotatesUseConfirmsAndSneakUseCancelsTheSession() {
        UUID session = UUID.randomUUID();
        sync(session);
        int confirms = sent(PacketBeginPrefabConfirmation.class);
        int cancels = sent(PacketCancelPrefabInteraction.class);

        press(minecraft.f_91066_.f_92096_);
        PacketAdjustPrefabInteraction adjust = TestGame.lastSent(ModNetwork.INSTANCE, PacketAdjustPrefabInteraction.class);
        assertEquals(session, adjust.sessionId());
        assertEquals(PrefabInteractionAdjustment.ROTATE_CLOCKWISE, adjust.adjustment());

        press(minecraft.f_91066_.f_92095_);
        assertEquals(confirms + 1, sent(PacketBeginPrefabConfirmation.class));
        assertEquals(session, TestGame.lastSent(ModNetwork.INSTANCE, PacketBeginPrefabConfirmation.class).sessionId());

        minecraft.f_91066_.f_92090_.m_7249_(true);
        press(minecraft.f_91066_.f_92095_);
        assertEquals(cancels + 1, sent(PacketCancelPrefabInteraction.class));
        assertEquals(confirms + 1, sent(PacketBeginPrefabConfirmation.class));
        // The game's own attack (a swing at nothing) never ran.
        assertFalse(player.f_20911_);
    }

    @Test
    void withoutASessionTheKeysAreLeftToTheGame() {
        sync(null);
        int adjusts = sent(PacketAdjustPrefabInteraction.class);
        press(minecraft.f_91066_.f_92096_);
        assertTrue(player.f_20911_);
        assertEquals(adjusts, sent(PacketAdjustPrefabInteraction.class));
    }
}
