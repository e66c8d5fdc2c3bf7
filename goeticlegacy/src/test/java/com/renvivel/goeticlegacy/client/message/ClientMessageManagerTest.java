/*
 * Client tests for ClientMessageManager's message slots, fed through PacketShowPrefabMessage as
 * the server sends it and advanced by client ticks. setUp builds the client, a local player and a
 * server player of the same name, then closes every slot so each test starts with all slots empty.
 * The tests cover queueing in CENTER, immediate replacement and a minimum display time in
 * PREFAB_STATUS, and an unknown slot index being dropped.
 */
package com.renvivel.goeticlegacy.client.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientMessageManagerTest {
    /**
     * The server-side player each message is addressed to.
     */
    private ServerPlayer server;

    @BeforeEach
    void setUp() {
        TestGame.clientSetup();
        // Its client tick advances the message slots.
        TestGame.localPlayer("Client Builder");
        server = TestGame.player(TestGame.level(), "Client Builder");
        for (ClientMessageManager.MessageSlot slot : ClientMessageManager.MessageSlot.values()) {
            slot.close();
        }
    }

    private void show(String text, ClientMessageManager.MessageSlot slot, int ticks) {
        // The slot travels as its ordinal, so reordering MessageSlot changes which slot a number
        // selects.
        TestGame.withClient(() -> PacketShowPrefabMessage.sendToPlayer(server, Component.m_237113_(text), slot.ordinal(), ticks));
    }

    private static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            TestGame.clientTick();
        }
    }

    private static String shown(ClientMessageManager.MessageSlot slot) {
        // Null text means the slot is empty; otherwise the component's plain string is compared.
        return slot.getText() == null ? null : slot.getText().getString();
    }

    @Test
    void aCentreMessageFromTheServerShowsForItsTimeThenTheNextOneInLine() {
        show("first", ClientMessageManager.MessageSlot.CENTER, 40);
        show("second", ClientMessageManager.MessageSlot.CENTER, 40);
        // The second message waits in line while the first shows at once.
        assertEquals("first", shown(ClientMessageManager.MessageSlot.CENTER));

        ticks(39);
        assertEquals("first", shown(ClientMessageManager.MessageSlot.CENTER));
        // The 40-tick message holds through 39 ticks, and the 40th tick swaps in the next one.
        ticks(1);
        assertEquals("second", shown(ClientMessageManager.MessageSlot.CENTER));
        // The next message starts at alpha 0, so it fades in instead of appearing at full opacity.
        assertEquals(0.0F, ClientMessageManager.MessageSlot.CENTER.getAlpha());
        ticks(40);
        assertNull(shown(ClientMessageManager.MessageSlot.CENTER));
    }

    @Test
    void prefabStatusReplacesAtOnceShortMessagesStillFadeInAndOutAndUnknownSlotsAreIgnored() {
        show("building", ClientMessageManager.MessageSlot.PREFAB_STATUS, 200);
        // PREFAB_STATUS does not queue: the new message replaces the 200-tick one at once.
        show("done", ClientMessageManager.MessageSlot.PREFAB_STATUS, 5);
        assertEquals("done", shown(ClientMessageManager.MessageSlot.PREFAB_STATUS));

        ticks(30);
        // The 5-tick message still lasts 31 ticks: it is shown after 30 more ticks and gone after
        // the 31st.
        assertEquals("done", shown(ClientMessageManager.MessageSlot.PREFAB_STATUS), "stretched to 31 ticks");
        ticks(1);
        assertNull(shown(ClientMessageManager.MessageSlot.PREFAB_STATUS));

        // Index 99 matches no MessageSlot ordinal, so no slot shows anything.
        TestGame.withClient(() -> PacketShowPrefabMessage.sendToPlayer(server, Component.m_237113_("lost"), 99, 40));
        for (ClientMessageManager.MessageSlot slot : ClientMessageManager.MessageSlot.values()) {
            assertNull(shown(slot));
        }
    }
}
