/*
 * Feeds PacketSyncHolyDotData to the client and reads the values HolyDotOverlay draws from:
 * whether it renders, the pending ratio, the overload, and the flash. The flash strength comes
 * from the settled batch and drops off with player ticks. A disabled sync turns the overlay off
 * and leaves the flash progress at 1.0. The client's enabled setting is switched on for the test
 * and put back afterwards.
 */
package com.renvivel.goeticlegacy.client.gui.overlay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.config.ClientConfig;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.holyarmor.PacketSyncHolyDotData;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.player.LocalPlayer;
import org.junit.jupiter.api.Test;

class HolyDotOverlayTest {
    /**
     * Only enabled, pool, accumulator and settled vary. The fourth and fifth packet fields stay at
     * 0 and 40 in every sync.
     */
    private static void sync(boolean enabled, double pool, double accumulator, double settled) {
        TestGame.sendToClient(ModNetwork.INSTANCE, new PacketSyncHolyDotData(enabled, pool, accumulator, 0, 40, settled));
    }

    @Test
    void theRingFollowsTheServersPoolAndFlashesBrighterForBiggerSettledBatches() {
        TestGame.clientSetup();
        LocalPlayer player = TestGame.localPlayer("Client Holy Dot");
        // The config value is shared by the whole run, so it is saved here and restored in the
        // finally block, even if an assertion fails.
        boolean configured = ClientConfig.HOLY_DOT_ENABLED.get();
        ClientConfig.HOLY_DOT_ENABLED.set(true);
        try {
            showsThePool(player);
        } finally {
            ClientConfig.HOLY_DOT_ENABLED.set(configured);
        }
    }

    private static void showsThePool(LocalPlayer player) {

        sync(true, 50, 10, 60);
        assertTrue(HolyDotOverlay.shouldRender());
        // A pool of 50 gives a ratio of 0.5 with no overload.
        assertEquals(0.5F, HolyDotOverlay.getPendingRatio(), 1.0E-6F);
        assertEquals(0.0F, HolyDotOverlay.getOverload());
        // A settled batch of 60 flashes at 0.775 and fades out over four ticks.
        assertEquals(0.775F, HolyDotOverlay.getFlashStrength(0.0F), 1.0E-6F);
        player.m_6075_();
        player.m_6075_();
        // Two ticks into the four-tick fade, the strength is half of 0.775, which is 0.3875. After
        // four ticks it reaches 0.
        assertEquals(0.3875F, HolyDotOverlay.getFlashStrength(0.0F), 1.0E-6F);
        player.m_6075_();
        player.m_6075_();
        assertEquals(0.0F, HolyDotOverlay.getFlashStrength(0.0F));

        // A pool of 110 is over the limit, so the ratio is capped at 1.0 and the overload is full.
        sync(true, 110, 30, 0);
        assertEquals(1.0F, HolyDotOverlay.getPendingRatio());
        assertEquals(1.0F, HolyDotOverlay.getOverload());

        sync(false, 0, 0, 0);
        assertFalse(HolyDotOverlay.shouldRender());
        // After disabling, the flash reads as finished (progress 1.0), so no stale flash is drawn.
        assertEquals(1.0F, HolyDotOverlay.getFlashProgress(0.0F));
    }
}
