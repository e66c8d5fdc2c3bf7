/*
 * Checks that Angel's Blessing in a worn cube lets its wearer fly, both on the server and on his
 * own client. The client is set up before the server starts. The local player is then bound to the
 * same name as the server player. The tick runs through TestGame.withClient, so the result can be
 * read from both the server player and the client player.
 */
package com.renvivel.goeticlegacy.common.nightcube.content.spellstone;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.nightcube.entry.NightCubeEntryService;
import com.renvivel.goeticlegacy.testsupport.NightCubeServer;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/** Enigmatic Legacy's Angel's Blessing in the worn cube: its wearer may fly. */
@Tag("enigmatic")
class AngleBlessingContentTest {
    @Test
    void theWearerMayFlyOnHisOwnClient() {
        Minecraft minecraft = TestGame.clientSetup();
        ServerLevel level = NightCubeServer.start();
        ServerPlayer player = NightCubeServer.join(level, "Seraph");
        ResourceLocation blessing = new ResourceLocation("enigmaticlegacy", "angel_blessing");
        NightCubeEntryService.unlock(player, blessing);
        NightCubeServer.wearCubeWith(player, 0, blessing.toString());
        // The name must match the server player's, or the final client assertion looks at a
        // different player.
        TestGame.localPlayer("Seraph");

        // Ticking inside withClient is what lets the client side observe the change within this
        // single tick.
        TestGame.withClient(() -> TestGame.tick(level, 1));
        assertTrue(player.m_150110_().f_35936_, "the server lets him fly");
        assertTrue(minecraft.f_91074_.m_150110_().f_35936_, "and his client knows it");
    }
}
