package com.renvivel.goeticlegacy.common.item.curios.phylactery;

import com.renvivel.goeticlegacy.network.prefab.PacketShowPrefabMessage;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

final class PhylacteryMessages {
    // Prefab message: slot=1, duration=80 ticks (4 seconds).
    private static final int SLOT = 1;
    /**
     * At 20 ticks per second, 80 ticks is 4 seconds on screen.
     */
    private static final int TICKS = 80;

    private PhylacteryMessages() {}

    static void send(ServerPlayer player, Component message) {
        // All phylactery messages share slot 1, so a newer message takes the place of the one in
        // that slot.
        PacketShowPrefabMessage.sendToPlayer(player, message, SLOT, TICKS);
    }

    /**
     * Messages go straight to the client's message slot when sent, so nothing is kept here
     * between sends and a server stop leaves nothing behind to clear.
     */
    static void clear() {
    }

    /**
     * Nothing is queued per player: a logged-out player's last message already went out with the
     * send that produced it.
     */
    static void clear(java.util.UUID player) {
    }
}
