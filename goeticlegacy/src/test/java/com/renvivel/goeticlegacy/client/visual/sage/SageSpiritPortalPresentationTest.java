/*
 * Checks that a spirit loaded with a portal group that starts opening now gets its portal visual
 * in the first rendered frame that draws it, with no client tick before that frame. The spirit is
 * built from a saved tag, spawned on the server, and carried to the client by one server tick. The
 * presentation's private GROUPS map is then read to find the visual for that group, and its id is
 * checked with PortalVisuals.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvivel.goeticlegacy.client.visual.portal.PortalVisuals;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class SageSpiritPortalPresentationTest {
    @Test
    void aSpiritsPortalOpensInTheFrameThatFirstDrawsIt() throws ReflectiveOperationException {
        TestGame.clientSetup();
        ServerLevel level = TestGame.level();
        TestGame.player(level, "Spirit Watcher").m_6034_(0.5, 64, 0.5);
        TestGame.localPlayer("Spirit Watcher");
        // A spirit (as a save holds one) whose group's portal starts opening now, six blocks ahead of the watcher.
        EarthSpiritEntity spirit = ModEntities.EARTH_SPIRIT.get().m_20615_(level);
        CompoundTag saved = spirit.m_20240_(new CompoundTag());
        CompoundTag data = new CompoundTag(), portal = new CompoundTag();
        data.m_128405_("Version", 1);
        data.m_128356_("ExpiresAt", 6000L);
        data.m_128405_("Lifecycle", 0);
        UUID group = UUID.randomUUID();
        portal.m_128362_("Group", group);
        portal.m_128405_("X", 0);
        portal.m_128405_("Y", 64);
        portal.m_128405_("Z", 6);
        portal.m_128350_("Height", 0.0F);
        // Start is the level's current game time, so the portal is just beginning to open when the
        // frame is drawn.
        portal.m_128356_("Start", level.m_46467_());
        data.m_128365_("PortalGroup", portal);
        saved.m_128365_("EarthSpirit", data);
        spirit.m_20258_(saved);
        // The spirit stands just above the portal's base at z = 6, six blocks ahead of the watcher
        // at z = 0.5.
        spirit.m_6034_(0.5, 65, 6.5);
        level.m_7967_(spirit);
        TestGame.withClient(() -> TestGame.tick(level, 1));
        assertInstanceOf(EarthSpiritEntity.class, TestGame.client().f_91073_.m_6815_(spirit.m_19879_()));

        // The next frame draws the spirit, before any client tick.
        TestGame.renderLevel(0.0F);
        // GROUPS is private and static, so it is read by reflection with a null instance; renaming
        // it or making it an instance field breaks this test.
        Field groups = SageSpiritPortalPresentation.class.getDeclaredField("GROUPS");
        groups.setAccessible(true);
        var opened = (SageSpiritPortalPresentation.Visual) ((Map<?, ?>) groups.get(null)).get(group);
        assertNotNull(opened, "drawing the spirit opened its group's portal");
        assertTrue(PortalVisuals.exists(opened.id()));
    }
}
