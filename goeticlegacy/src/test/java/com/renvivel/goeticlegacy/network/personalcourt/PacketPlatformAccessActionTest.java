/*
 * Sends PacketPlatformAccessAction requests as the plot owner through the loopback channel, then
 * checks PersonalCourtSavedData and the owner's persistent data. Each accepted change is expected
 * to send one PacketSyncPlatformAccess, counted from the channel's recorded messages. Requests
 * from a player without a plot, or naming an unknown or empty name, must change nothing and send
 * no sync. The constructor installs the sender for each test instance, and resetSender clears it
 * afterwards.
 */
package com.renvivel.goeticlegacy.network.personalcourt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.personalcourt.PacketPlatformAccessAction.Action;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The court settings menu's requests, sent to the server over the mod channel. */
class PacketPlatformAccessActionTest {
    private final ServerLevel level = TestGame.level();
    private final ServerPlayer owner = TestGame.player(level, "MenuOwner");
    private final PersonalCourtSavedData data = PersonalCourtSavedData.get(level);

    PacketPlatformAccessActionTest() {
        SimpleChannel.setLoopbackSender(() -> owner);
    }

    @AfterEach
    void resetSender() {
        SimpleChannel.setLoopbackSender(() -> null);
    }

    private static void send(Action action, boolean value, String name) {
        ModNetwork.INSTANCE.sendToServer(new PacketPlatformAccessAction(action, value, name));
    }

    /**
     * The channel is a static shared across tests, so its counts keep growing; callers compare
     * against a count taken before their own sends.
     */
    private static int syncsSent() {
        return ModNetwork.INSTANCE.getMessages().stream()
                .filter(m -> m.getType() == PacketSyncPlatformAccess.class)
                .mapToInt(SimpleChannel.Message::getSentCount).sum();
    }

    @Test
    void ownerSetsPublicGrantsAndRevokesAndIsSyncedEachTime() {
        data.allocate(owner.m_20148_());
        ServerPlayer friend = TestGame.player(level, "MenuFriend");
        UUID offline = UUID.randomUUID();
        // Adds a GameProfile for a player who is not online, so the name "Wanderer" can still be
        // resolved to that UUID by GRANT.
        level.m_7654_().m_129927_().add(new GameProfile(offline, "Wanderer"));
        int before = syncsSent();

        send(Action.SET_PUBLIC, true, null);
        send(Action.GRANT, false, "MenuFriend");
        send(Action.GRANT, false, "Wanderer");
        send(Action.SET_VOID_RETURN, true, null);

        assertTrue(data.isPublic(owner.m_20148_()));
        assertTrue(data.isPermitted(owner.m_20148_(), friend.m_20148_()));
        assertTrue(data.isPermitted(owner.m_20148_(), offline));
        assertTrue(owner.getPersistentData().m_128471_("goeticlegacy_personal_court_void_return_center"));
        // Four accepted requests give exactly four syncs, one each.
        assertEquals(before + 4, syncsSent());

        // A guest shown by UUID string (no known name) is revoked by that text, in any case.
        send(Action.REVOKE, false, offline.toString().toUpperCase());
        assertFalse(data.isPermitted(owner.m_20148_(), offline));
    }

    @Test
    void unknownNamesAndPlayersWithoutAPlotChangeNothing() {
        int before = syncsSent();
        // The owner has no plot yet, so SET_PUBLIC is ignored.
        send(Action.SET_PUBLIC, true, null);
        assertFalse(data.isPublic(owner.m_20148_()));

        data.allocate(owner.m_20148_());
        send(Action.GRANT, false, "Nobody");
        send(Action.GRANT, false, "");
        // Neither the unknown name nor the empty one adds a visitor, and no sync follows.
        assertEquals(0, data.visitorCount(owner.m_20148_()));
        assertEquals(before, syncsSent());
    }
}
