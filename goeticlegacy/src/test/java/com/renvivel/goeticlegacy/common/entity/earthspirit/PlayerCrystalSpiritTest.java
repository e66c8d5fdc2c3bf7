/*
 * Tests the two outcomes of a player-owned earth spirit. When it reaches its wounded, poisoned
 * owner, it heals him by an amount computed from his maximum health, removes the poison and leaves
 * its live state. When it reaches one of his statue servants, crystallization spreads to his
 * nearby servants but not to a stranger's. Both tests build the same floor through field(). They
 * then advance the level with TestGame.tick so that the spirit's contact logic runs.
 */
package com.renvivel.goeticlegacy.common.entity.earthspirit;

import static org.junit.jupiter.api.Assertions.*;

import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.common.entity.statue.StatueFocusSummoner;
import com.renvivel.goeticlegacy.registries.ModEffects;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/** A player's crystal spirit: it mends its owner on touch, or crystallizes the servants it reaches. */
class PlayerCrystalSpiritTest {
    /**
     * Lays a 33 by 33 stone floor at y 63, from -16 to 16 on both x and z, so that every entity
     * placed at y 64 in these tests stands on solid ground.
     */
    static ServerLevel field() {
        ServerLevel level = TestGame.level();
        for (int x = -16; x <= 16; x++)
            for (int z = -16; z <= 16; z++)
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
        return level;
    }

    @Test
    void touchingItsHurtOwnerHealsAndCleansesThenTheSpiritIsSpent() {
        ServerLevel level = field();
        ServerPlayer owner = TestGame.player(level, "spirit owner");
        owner.m_6034_(0.5, 64, 0.5);
        // At 8 health the owner is well below his maximum. The expected total of 8 plus the
        // computed healing holds only while that sum stays at or under the maximum.
        owner.m_21153_(8.0F);
        owner.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 200));
        // The spirit spawns half a block above the owner's feet, at the same x and z, so it
        // touches him from the start.
        EarthSpiritEntity spirit = EarthSpiritEntity.spawnForPlayer(level, owner, new Vec3(0.5, 64.5, 0.5), 1, false);
        // Three ticks give the spirit time to make contact. The exact health check below allows no
        // other change to health in that time.
        TestGame.tick(level, 3);
        // The spirit's touch (in the level's tick) cleansed the poison before its first tick (in the player's own, after).
        assertEquals(8.0F + PlayerCrystalSpirit.absorptionHealing(owner.m_21233_()), owner.m_21223_(), 1e-3);
        assertFalse(owner.m_21023_(MobEffects.f_19614_), "a harmful effect is cleansed");
        // Any lifecycle state other than LIVE counts as spent.
        assertFalse(spirit.lifecycleState() == EarthSpiritLifecycle.State.LIVE, "the spirit is spent");
    }

    @Test
    void spiritTouchingAServantCrystallizesItsOwnersServantsAround() {
        ServerLevel level = field();
        ServerPlayer owner = TestGame.player(level, "spirit commander");
        owner.m_6034_(0.5, 64, 0.5);
        ServerPlayer stranger = TestGame.player(level, "spirit stranger");
        // The stranger exists only to own the foreign archer below, giving it an owner different
        // from the spirit's.
        stranger.m_6034_(-8.5, 64, 0.5);
        StatueEntity touched = StatueFocusSummoner.statue(level, owner, ModEntities.STATUE_SPEARMAN_SERVANT.get(),
                new Vec3(6.5, 64, 0.5), 0.0F).orElseThrow();
        // This archer stands two blocks east of the touched spearman and is never touched itself.
        // Any crystallization on it can only come from the spread around the contact.
        StatueEntity beside = StatueFocusSummoner.statue(level, owner, ModEntities.STATUE_ARCHER_SERVANT.get(),
                new Vec3(8.5, 64, 0.5), 0.0F).orElseThrow();
        // The foreign archer stands two blocks south of the touched servant, the same distance as
        // the friendly archer two blocks east. Ownership, not distance, is therefore what must
        // keep it clear.
        StatueEntity foreign = StatueFocusSummoner.statue(level, stranger, ModEntities.STATUE_ARCHER_SERVANT.get(),
                new Vec3(6.5, 64, 2.5), 0.0F).orElseThrow();
        // Placed touching the servant (the stand-in host does not fly mobs by their move control).
        EarthSpiritEntity.spawnForPlayer(level, owner, new Vec3(6.5, 64.2, 0.5), 2, false);
        // Thirty ticks give the contact and its spread time to happen before the three effects are
        // checked.
        TestGame.tick(level, 30);
        assertTrue(touched.m_21023_(ModEffects.CRYSTALLIZATION.get()));
        assertTrue(beside.m_21023_(ModEffects.CRYSTALLIZATION.get()), "servants around the contact share it");
        assertFalse(foreign.m_21023_(ModEffects.CRYSTALLIZATION.get()), "never another player's servant");
    }
}
