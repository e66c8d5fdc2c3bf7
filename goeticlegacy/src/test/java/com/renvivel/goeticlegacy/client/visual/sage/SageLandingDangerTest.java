/*
 * Checks, across the test server level and the test client, that a meteor cast by a Sage in its
 * second phase shows one area particle at its landing point on a watching client, sized to the
 * cast's radius, and that the particle ends once the meteor is discarded. The server steps run
 * first, because the watcher's client only receives the meteor, with its spawn data, when the
 * watcher logs in after the meteor exists. The circle is then checked after one client tick, and
 * again after a server tick and a client tick that follow the removal.
 */
package com.renvivel.goeticlegacy.client.visual.sage;

import static org.junit.jupiter.api.Assertions.*;

import com.renvivel.goeticlegacy.client.particle.AoEParticle;
import com.renvivel.goeticlegacy.common.axis.AxisMeteorFall;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SageEntity;
import com.renvivel.goeticlegacy.common.entity.sage.SagePhase;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyCastContext;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyHitRules;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** The Sage's meteor landing, as a client sees it: a danger circle on the landing point while the meteor falls. */
class SageLandingDangerTest {
    @Test
    void aSageMeteorMarksItsLandingWithACircleUntilItIsGone() {
        ServerLevel level = TestGame.level();
        SageEntity sage = ModEntities.SAGE.get().m_20615_(level);
        // A Sage in its second phase, as a save holds it.
        CompoundTag saved = sage.m_20240_(new CompoundTag());
        // The phase goes into the saved tag and is read back by the load on the next line, so the
        // Sage is put in that phase the same way a save load does it.
        saved.m_128344_("SagePhase", (byte) SagePhase.PHASE_TWO_PLACEHOLDER.id());
        sage.m_20258_(saved);
        sage.m_6034_(8.5, 64, 0.5);
        level.m_7967_(sage);
        Vec3 landing = new Vec3(0.5, 64, 0.5);
        GeomancyCastContext cast = new GeomancyCastContext(GeomancyCastContext.Source.THUNDERSTORM,
                GeomancyCastContext.Policy.STAR_FRACTURE, 1.0, new GeomancyHitRules(200, 0, 100, 5, 0.0, false, false));
        // castBoss returns whether the meteor was cast; the 3.0 passed here is the value the
        // circle's size is compared to below.
        assertTrue(AxisMeteorFall.castBoss(level, sage, landing, 6.0F, 3.0, 0, 0, cast));
        // Finds the meteor within 64 blocks of the Sage; get(0) throws if the cast spawned none.
        MeteorEntity meteor = level.m_6443_(MeteorEntity.class, sage.m_20191_().m_82400_(64), m -> true).get(0);

        // The meteor reaches the watcher's client, with the spawn data the server writes, as it logs in.
        TestGame.player(level, "watcher");
        TestGame.localPlayer("watcher");
        Minecraft minecraft = TestGame.client();
        ClientLevel client = minecraft.f_91073_;
        assertInstanceOf(MeteorEntity.class, client.m_6815_(meteor.m_19879_()));
        TestGame.clientTick();

        List<Particle> particles = minecraft.f_91061_.getParticles();
        // Exactly one particle is expected, so any other particle spawned by the meteor on this
        // first client tick would break the count.
        assertEquals(1, particles.size());
        AoEParticle circle = assertInstanceOf(AoEParticle.class, particles.get(0));
        assertEquals(3.0F, circle.m_5902_(0.0F), 1e-6, "the circle spans the meteor's blast radius");

        meteor.m_146870_();
        // One server tick, run inside withClient, carries the discard to the client before the
        // client tick that should end the circle.
        TestGame.withClient(() -> TestGame.tick(level, 1));
        TestGame.clientTick();
        assertFalse(circle.m_107276_(), "the circle goes with the meteor");
    }
}
