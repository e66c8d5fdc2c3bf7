/*
 * One test checks that a frame rendered while the local player is in the personal court level sets
 * the shader fog to span 200 to 300 blocks.
 */
package com.renvivel.goeticlegacy.event.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.systems.RenderSystem;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class RenderLevelHandlerTest {
    @Test
    void aFrameInThePersonalCourtDrawsItsTerrainFogFrom200To300Blocks() {
        TestGame.clientSetup();
        ServerLevel overworld = TestGame.level();
        // Gets the court level from the server by its key, so the player can be created directly
        // inside it.
        ServerLevel court = overworld.m_7654_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        TestGame.player(court, "Court Sightseer");
        // The local player's name matches the server player's name, so the frame is rendered from
        // inside the court.
        TestGame.localPlayer("Court Sightseer");

        TestGame.renderLevel(0.0F);
        assertEquals(200.0F, RenderSystem.getShaderFogStart());
        assertEquals(300.0F, RenderSystem.getShaderFogEnd());
    }
}
