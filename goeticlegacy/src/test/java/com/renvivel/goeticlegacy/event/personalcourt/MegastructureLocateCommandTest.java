/*
 * Runs the megastructure locate command as a player standing in the court dimension at permission
 * level 0, and checks that it succeeds with a single reply. That reply must contain both the
 * island's name text and a /tp command for reaching it.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** /goeticlegacy personal_court megastructure locate, run inside the court dimension. */
class MegastructureLocateCommandTest {
    @Test
    void locateNamesTheNearestIslandWithATeleportTarget() throws Exception {
        ServerLevel overworld = TestGame.level();
        // Looks up the court dimension on the server by its level key. The player is created
        // inside it because the command answers only there.
        ServerLevel court = overworld.m_7654_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        ServerPlayer explorer = TestGame.player(court, "Locator");
        List<String> messages = new ArrayList<>();

        // A result of 1 means the command ran successfully.
        assertEquals(1, TestGame.commands().execute("goeticlegacy personal_court megastructure locate island",
                TestGame.source(explorer, 0, messages)));
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("探索岛") && messages.get(0).contains("/tp "), messages.toString());
    }
}
