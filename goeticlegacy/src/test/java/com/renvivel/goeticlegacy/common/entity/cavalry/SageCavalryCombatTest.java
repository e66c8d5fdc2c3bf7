package com.renvivel.goeticlegacy.common.entity.cavalry;

import static org.junit.jupiter.api.Assertions.*;

import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusSummoner;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A player's statue cavalry fighting its target: a lance thrust up close, a thrown lance from afar. */
class SageCavalryCombatTest {
    ServerLevel level;
    ServerPlayer owner;

    /** A player's cavalry summoned at the origin, awake after its summoning; the owner stands west of it. */
    SageCavalryEntity awakeRider() {
        level = TestGame.level();
        for (int x = -30; x <= 30; x++)
            for (int z = -30; z <= 30; z++)
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        owner = TestGame.player(level, "cavalry captain");
        owner.m_6034_(-3.5, 64, 0.5);
        SageCavalryEntity rider = StatueFocusSummoner.cavalry(level, owner, new Vec3(0.5, 64, 0.5)).orElseThrow();
        TestGame.tick(level, 60);
        return rider;
    }

    LivingEntity foeAt(double x, double z) {
        LivingEntity foe = EntityType.f_20497_.m_20615_(level);
        foe.m_6034_(x, 64, z);
        level.m_7967_(foe);
        return foe;
    }

    @Test
    void aFoeFarFromTheOwnerIsRiddenDownAndStruck() {
        awakeRider();
        // Beyond the rider's following distance (6) from its owner: a servant fights before it follows.
        LivingEntity foe = foeAt(0.5, 9.5);
        for (int t = 0; t < 200 && foe.m_21223_() >= foe.m_21233_(); t++) TestGame.tick(level, 1);
        assertTrue(foe.m_21223_() < foe.m_21233_());
        assertEquals(owner.m_21233_(), owner.m_21223_(), "never its owner");
    }

    @Test
    void aDistantFoeBehindTheRiderDrawsAThrownLance() {
        SageCavalryEntity rider = awakeRider();
        LivingEntity foe = foeAt(0.5, -15.5);
        rider.m_6710_(foe);
        boolean thrown = false;
        for (int t = 0; t < 120 && !thrown; t++) {
            TestGame.tick(level, 1);
            thrown = !level.m_6443_(SageCavalryLanceEntity.class, rider.m_20191_().m_82400_(30), e -> true).isEmpty();
        }
        assertTrue(thrown);
    }
}
