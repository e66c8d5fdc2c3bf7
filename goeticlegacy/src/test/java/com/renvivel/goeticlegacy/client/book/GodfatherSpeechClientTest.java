/*
 * Sends PacketGodfatherSpeech to the client for the local player in his own dimension, always with
 * a duration of 200 ticks. The tests then read GodfatherSpeechClient.progress as the share of that
 * duration played, or -1 when no speech runs. The game time is set to 1000 before each test.
 */
package com.renvivel.goeticlegacy.client.book;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.book.PacketGodfatherSpeech;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.client.player.LocalPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GodfatherSpeechClientTest {
    private LocalPlayer player;

    @BeforeEach
    void setUp() {
        TestGame.clientSetup();
        player = TestGame.localPlayer("Client Godfather");
        TestGame.setGameTime(player.m_9236_(), 1000);
    }

    private void speech(UUID session, int elapsed, boolean active) {
        TestGame.sendToClient(ModNetwork.INSTANCE, new PacketGodfatherSpeech(player.m_9236_().m_46472_().m_135782_(),
                player.m_20148_(), session, 200, elapsed, active));
    }

    private static void advance(int ticks) {
        for (int i = 0; i < ticks; i++) {
            TestGame.clientTick();
        }
    }

    @Test
    void aSpeechJoinedLatePlaysOnFromWhereTheServerIsAndEndsAtItsDuration() {
        speech(UUID.randomUUID(), 30, true);
        // Joined at 30 of 200 ticks: 30 / 200 = 0.15. Ten ticks later it reads 40 / 200 = 0.2.
        assertEquals(0.15F, GodfatherSpeechClient.progress(player, 0.0F), 1.0E-6F);
        advance(10);
        assertEquals(0.2F, GodfatherSpeechClient.progress(player, 0.0F), 1.0E-6F);

        // 160 more ticks make 200 elapsed, the full duration, so progress turns -1.
        advance(160);
        assertEquals(-1.0F, GodfatherSpeechClient.progress(player, 0.0F));
    }

    @Test
    void aRepeatedStartKeepsItsClockAndOnlyTheStopOfTheRunningSessionEndsIt() {
        UUID session = UUID.randomUUID();
        speech(session, 0, true);
        advance(50);
        // The same session is started again with elapsed 0, but the clock keeps its 50 ticks: 50 /
        // 200 = 0.25.
        speech(session, 0, true);
        assertEquals(0.25F, GodfatherSpeechClient.progress(player, 0.0F), 1.0E-6F);

        // A stop for another session leaves the running one alone.
        speech(UUID.randomUUID(), 0, false);
        assertEquals(0.25F, GodfatherSpeechClient.progress(player, 0.0F), 1.0E-6F);
        speech(session, 0, false);
        assertEquals(-1.0F, GodfatherSpeechClient.progress(player, 0.0F));
    }
}
