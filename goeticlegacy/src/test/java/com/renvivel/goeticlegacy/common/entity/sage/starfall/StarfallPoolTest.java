/*
 * A player's star pool is created between a caster and a foe, each a block from its centre. After
 * 40 ticks the foe must have lost health and must gain none from a heal of 4. The caster keeps
 * full health and heals normally.
 */
package com.renvivel.goeticlegacy.common.entity.sage.starfall;

import static org.junit.jupiter.api.Assertions.*;

import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A player's star pool: foes standing in it are struck each second and cannot heal; the caster can. */
class StarfallPoolTest {
    @Test
    void poolStrikesAndStopsFoesHealingButSparesItsCaster() {
        ServerLevel level = TestGame.level();
        for (int x = -12; x <= 12; x++)
            for (int z = -12; z <= 12; z++)
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        ServerPlayer caster = TestGame.player(level, "star caster");
        caster.m_6034_(1.5, 64, 0.5);
        LivingEntity foe = EntityType.f_20497_.m_20615_(level);
        foe.m_6034_(-1.5, 64, 0.5);
        level.m_7967_(foe);
        // The foe gets one tick in the level before the pool exists.
        TestGame.tick(level, 1);
        StarfallPoolEntity.create(level, caster, new Vec3(0.5, 64, 0.5), 1.0);
        // At 20 ticks a second, 40 ticks span two of the once-a-second strikes named in the class
        // comment.
        TestGame.tick(level, 40);

        assertTrue(foe.m_21223_() < foe.m_21233_(), "the pool pulses damage");
        float wounded = foe.m_21223_();
        foe.m_5634_(4.0F);
        assertEquals(wounded, foe.m_21223_(), "no healing inside the pool");

        assertEquals(caster.m_21233_(), caster.m_21223_(), "the caster standing in it is spared");
        // The caster's health is set to 10 so that a heal of 4 shows: 10 plus 4 must give 14.
        caster.m_21153_(10.0F);
        caster.m_5634_(4.0F);
        assertEquals(14.0F, caster.m_21223_(), 1e-4, "and heals as usual");
    }
}
