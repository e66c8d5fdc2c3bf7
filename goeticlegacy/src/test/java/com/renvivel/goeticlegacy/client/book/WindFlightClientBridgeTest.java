/*
 * Tests the client side of wind flight: a state packet from the server starts, updates or ends a
 * flight named by a token and a revision. While a flight is on, each client tick sends one input
 * packet with the token, a rising sequence number and the held keys. setUp makes a player at a
 * fixed spot with one key mapping held down, so every test sees the same input, and releaseKeys
 * lifts it again. Progress is measured by the channel's sent count for the input packet type
 * rather than by reading each packet back.
 */
package com.renvivel.goeticlegacy.client.book;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.common.item.book.windflight.WindFlightInput;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.book.PacketWindFlightInput;
import com.renvivel.goeticlegacy.network.book.PacketWindFlightState;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class WindFlightClientBridgeTest {
    private Minecraft minecraft;
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        minecraft = TestGame.clientSetup();
        // A new session: a fresh world, player and connection.
        player = TestGame.localPlayer("Client Wind Flight " + UUID.randomUUID());
        minecraft.m_91152_(null);
        minecraft.windowActive = true;
        player.m_6034_(0.5, 64, 0.5);
        // This held key is what the first packet's input reports as 1 in its first field.
        minecraft.f_91066_.f_92085_.m_7249_(true);
    }

    @AfterEach
    void releaseKeys() {
        minecraft.f_91066_.f_92085_.m_7249_(false);
        minecraft.windowActive = false;
    }

    /**
     * Sends the server's flight state for this player in its current dimension; the tests use
     * remainingTicks 0 as the stop.
     */
    private void state(UUID token, long revision, int remainingTicks) {
        TestGame.sendToClient(ModNetwork.INSTANCE, new PacketWindFlightState(player.m_20148_(),
                player.m_9236_().m_46472_().m_135782_(), token, revision, remainingTicks));
    }

    /**
     * The count keeps rising across tests, so each test takes it first and compares against that;
     * orElseThrow fails if the input packet type is not among the channel's messages.
     */
    private static int sent() {
        return ModNetwork.INSTANCE.getMessages().stream().filter(m -> m.getType() == PacketWindFlightInput.class)
                .mapToInt(SimpleChannel.Message::getSentCount).findFirst().orElseThrow();
    }

    @Test
    void whileTheServerSaysThePlayerFliesTheHeldKeysAreSentOncePerTickInSequence() {
        UUID token = UUID.randomUUID();
        int sent = sent();
        state(token, 1, 40);

        TestGame.clientTick();
        // One tick after the state gives exactly one input packet.
        assertEquals(sent + 1, sent());
        PacketWindFlightInput first = TestGame.lastSent(ModNetwork.INSTANCE, PacketWindFlightInput.class);
        assertEquals(token, first.token());
        // A new flight's sequence starts at 1 and rises by one per tick, so the next tick sends 2.
        assertEquals(1, first.sequence());
        assertEquals(new WindFlightInput(1, 0, false, false), first.input());

        TestGame.clientTick();
        assertEquals(2, TestGame.lastSent(ModNetwork.INSTANCE, PacketWindFlightInput.class).sequence());
    }

    @Test
    void anOlderUpdateOrAStopForAnotherFlightIsIgnoredAndTheRightStopEndsIt() {
        UUID token = UUID.randomUUID();
        // Revision 5 starts the flight; revision 4 with 0 ticks is older and ignored, and revision
        // 6 with 0 ticks has another token, so it is ignored too and the tick below still sends.
        state(token, 5, 40);
        state(token, 4, 0);
        state(UUID.randomUUID(), 6, 0);
        int sent = sent();
        TestGame.clientTick();
        assertEquals(sent + 1, sent());

        // Revision 7 with the matching token is newer and stops the flight, so the count stays at
        // sent + 1.
        state(token, 7, 0);
        TestGame.clientTick();
        assertEquals(sent + 1, sent());
    }

    @Test
    void theFlightEndsOnTheClientWhenItsTicksRunOut() {
        // With 10 ticks left, ten client ticks use them up and the eleventh sends nothing.
        state(UUID.randomUUID(), 1, 10);
        for (int i = 0; i < 10; i++) {
            TestGame.clientTick();
        }
        int sent = sent();
        TestGame.clientTick();
        assertEquals(sent, sent());
    }
}
