/*
 * Checks that a volcano shot launched by a Sage on the server reaches a watching client and that
 * the next rendered frame draws its glow, seen in the glow shader's BodyStrength uniform. Shaders
 * are registered before any frame, and the launch runs inside withClient so the client receives
 * the effect the launch sends. A client tick handles that effect before the frame is rendered, and
 * the uniform is read after it.
 */
package com.renvivel.goeticlegacy.client.visual.volcano;

import static org.junit.jupiter.api.Assertions.*;

import com.renvivel.goeticlegacy.client.visual.projectile.ProjectileShaders;
import com.renvivel.goeticlegacy.common.axis.AxisBossProjectiles;
import com.renvivel.goeticlegacy.common.axis.AxisCombatData;
import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The Sage's volcano shot, as a watching client's frame draws its glow. */
class VolcanoVisualsTest {
    @Test
    void aFrameWithTheSagesVolcanoShotDrawsItsGlow() {
        TestGame.clientSetup();
        TestGame.registerShaders();
        ServerLevel level = TestGame.level();
        SageEntity sage = ModEntities.SAGE.get().m_20615_(level);
        sage.m_6034_(8.5, 64, 0.5);
        level.m_7967_(sage);
        TestGame.player(level, "Volcano Watcher");
        TestGame.localPlayer("Volcano Watcher");
        // The Sage's basic volcano shot: its launch sends the volcano effect to the players near it.
        TestGame.withClient(() -> assertNotNull(AxisBossProjectiles.launch(level, sage,
                AxisCombatData.ProjectileRole.SHELL, new Vec3(8.5, 66, 0.5), new Vec3(-1, 0, 0), null,
                GeomancyCastContext.capture(GeomancyCastContext.Source.BASIC, GeomancyCastContext.Policy.NONE,
                        sage, SageCombatTuning.HIT_RULES), 4.0F, 2.0F, 1.25, 100)));
        // The client tick comes before the frame so the received effect is in place when the frame
        // draws.
        TestGame.clientTick();
        TestGame.renderLevel(0.5F);
        // The uniform still holds the value the frame's draw set, which is why it can be read
        // after the frame; 0.6 is the expected strength for this shot.
        assertEquals(0.6F, ProjectileShaders.glow.getUniform("BodyStrength").m_166761_().get(0), 1e-6,
                "the frame drew the shot's glow");
    }
}
