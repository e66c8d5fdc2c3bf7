/*
 * Checks that the island exploration advancement is granted only once the player stands at an
 * island's surface, not high above it. From the court seed it finds the SHEET megastructure
 * nearest the court origin and ticks with the player 400 blocks above its centre. It then searches
 * upward for the first point where the field sample stops being negative and ticks again with the
 * player there.
 */
package com.renvivel.goeticlegacy.event.personalcourt;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.common.megastructure.MegastructureField;
import com.renvivel.goeticlegacy.common.personal.PersonalCourtSavedData;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.Comparator;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

/** Standing at a court megastructure's surface grants its exploration advancement. */
class PersonalCourtMegastructureAdvancementEventsTest {
    @Test
    void reachingAnIslandSurfaceGrantsTheIslandAdvancement() {
        ServerLevel overworld = TestGame.level();
        ServerLevel court = overworld.m_7654_().m_129880_(PersonalCourtSavedData.LEVEL_KEY);
        // Loads the mod's data so that the advancement looked up next exists on the server.
        TestGame.loadModData(overworld.m_7654_());
        Advancement island = overworld.m_7654_().m_129889_().m_136041_(new ResourceLocation("goeticlegacy", "personal_court_island"));
        ServerPlayer explorer = TestGame.player(court, "Explorer");
        long seed = court.m_7328_();
        // Among the instances within 6000 of (0, 0), picks the SHEET with the smallest horizontal
        // distance to the origin.
        MegastructureField.Instance sheet = MegastructureField.forArea(seed, 0, 0, 6000).stream()
                .filter(i -> i.type() == MegastructureField.Type.SHEET)
                .min(Comparator.comparingDouble(i -> Math.hypot(i.x(), i.z()))).orElseThrow();

        explorer.m_6034_(sheet.x(), sheet.y() + 400, sheet.z());
        TestGame.tick(court, 40);
        assertFalse(explorer.m_8960_().m_135996_(island).m_8193_(), "far above the island");

        double y = sheet.y() - sheet.radius();
        while (y < sheet.y() + sheet.radius() && MegastructureField.sampleInstance(seed, sheet, sheet.x(), y, sheet.z()) < 0) y++;
        explorer.m_6034_(sheet.x(), y, sheet.z());
        TestGame.tick(court, 40);
        assertTrue(explorer.m_8960_().m_135996_(island).m_8193_());
    }
}
