/*
 * Forwards a visual begin packet to RetractDirector only when its mode is CREATE; other modes do
 * nothing here.
 */
package com.renvivel.goeticlegacy.client.prefab.visual;

import com.renvivel.goeticlegacy.network.prefab.PacketPrefabVisualBegin;

public final class CreateDirector {
    private CreateDirector() {}

    public static void begin(PacketPrefabVisualBegin packet) {
        if (packet.mode() == PacketPrefabVisualBegin.Mode.CREATE) {
            RetractDirector.begin(packet);
        }
    }
}
