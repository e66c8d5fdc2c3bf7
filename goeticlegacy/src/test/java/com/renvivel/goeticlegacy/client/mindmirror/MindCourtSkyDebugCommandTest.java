/*
 * Client tests for MindCourtSkyTime, the sky phase clock that the /goeticlegacy_sky_debug chat
 * command switches between game time and a debug phase. The first test drives the command through
 * chat; the second sets the phase directly and checks sun height and night blend. The debug state
 * is static, so the AfterEach turns it off after every test.
 */
package com.renvivel.goeticlegacy.client.mindmirror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.client.player.LocalPlayer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MindCourtSkyDebugCommandTest {
    @AfterEach
    void backToTheRealSky() {
        MindCourtSkyTime.disableDebugTime();
    }

    @Test
    void theSkyDebugCommandSetsAPhaseThatRunsOnTheShortCycleAndOffRestoresTheRealTime() throws Exception {
        TestGame.clientSetup();
        LocalPlayer player = TestGame.localPlayer("Client Sky");
        TestGame.setGameTime(player.m_9236_(), 3000);

        // Turning debug time on keeps the sky where it was: a quarter of the 12000-tick cycle.
        TestGame.chat("/goeticlegacy_sky_debug on");
        assertTrue(MindCourtSkyTime.isDebugTime());
        assertEquals(0.25F, MindCourtSkyTime.currentPhase(3000), 1.0E-5F);

        // sunset fixes phase 0.84 at the current time 3000.
        TestGame.chat("/goeticlegacy_sky_debug sunset");
        assertEquals(0.84F, MindCourtSkyTime.currentPhase(3000), 1.0E-5F);
        // The debug cycle is 1200 ticks and wraps past a full turn.
        assertEquals(0.34F, MindCourtSkyTime.currentPhase(3600), 1.0E-4F);

        TestGame.chat("/goeticlegacy_sky_debug phase 1.5");
        // Phase 1.5 lies past a full turn, so the earlier 0.84 stands.
        assertEquals(0.84F, MindCourtSkyTime.currentPhase(3000), 1.0E-5F, "a phase out of range is refused");

        TestGame.chat("/goeticlegacy_sky_debug off");
        assertFalse(MindCourtSkyTime.isDebugTime());
        // Back on the 12000-tick cycle, 3600 / 12000 = 0.3.
        assertEquals(0.3F, MindCourtSkyTime.currentPhase(3600), 1.0E-5F);
    }

    @Test
    void theSunPeaksAtFifteenDegreesMidDayAndStaysBelowTheHorizonAtNight() {
        // setDebugPhase(0, phase) pins the phase at time 0, the same time then passed to sunY and
        // nightBlend.
        MindCourtSkyTime.setDebugPhase(0, 0.66F);
        assertEquals(Math.sin(Math.toRadians(15)), MindCourtSkyTime.sunY(0), 1.0E-4);
        assertEquals(0.0F, MindCourtSkyTime.nightBlend(0));

        MindCourtSkyTime.setDebugPhase(0, 0.21F);
        // Phase 0.21 is night: the sun is 16 degrees below the horizon and the blend is full.
        assertEquals(Math.sin(Math.toRadians(-16)), MindCourtSkyTime.sunY(0), 1.0E-4);
        assertEquals(1.0F, MindCourtSkyTime.nightBlend(0));
    }
}
