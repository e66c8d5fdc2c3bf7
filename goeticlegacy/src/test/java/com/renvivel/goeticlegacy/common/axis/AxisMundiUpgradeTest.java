/*
 * Checks that Axis Mundi staff upgrades of Goety spells take effect in a live test level. Each
 * test calls the upgrade service directly, the way the spell mixin would, then ticks the level and
 * checks health, owned entities, floor blocks or the last combat packet sent. arena() must run
 * first in every test, because it fills every field. It lays a 61×61 floor four blocks deep,
 * stands the caster at its centre holding the staff, and puts one mob eight blocks away along z.
 * owned() narrows results to entities whose true owner is this caster.
 */
package com.renvivel.goeticlegacy.common.axis;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.api.entities.IOwned;
import com.Polarice3.Goety.common.entities.ally.Summoned;
import com.Polarice3.Goety.common.magic.SpellStat;
import com.Polarice3.Goety.common.magic.spells.geomancy.EarthFistSpell;
import com.Polarice3.Goety.common.magic.spells.geomancy.EruptionSpell;
import com.Polarice3.Goety.common.magic.spells.geomancy.MinistrousSpell;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.axis.AxisEruptionTurretEntity;
import com.renvivel.goeticlegacy.common.entity.axis.AxisGravityCoreEntity;
import com.renvivel.goeticlegacy.common.entity.meteor.MeteorEntity;
import com.renvivel.goeticlegacy.network.ModNetwork;
import com.renvivel.goeticlegacy.network.axis.PacketAxisCombat;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import com.renvivel.goeticlegacy.utils.goety.AxisStaffEnhancement;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

/**
 * Axis Mundi staff upgrades of Goety spells. Each is joined through a mixin on the Goety spell
 * (mixin/goety/*SpellMixin); these tests call the service the way that mixin does.
 */
class AxisMundiUpgradeTest {
    /**
     * A single SpellStat is shared by every cast, so the tests differ only in the spell and the
     * service they call.
     */
    static final SpellStat STATS = new SpellStat(0, 1, 16, 0.0, 0, 0.0F);
    /**
     * These fields are null until arena() assigns them. JUnit makes a new instance for each test
     * method, so nothing carries over between tests.
     */
    ServerLevel level;
    ServerPlayer caster;
    ItemStack staff;
    LivingEntity foe;

    void arena() {
        level = TestGame.level();
        // x and z each run over 61 columns and y over 4 layers, which gives 61 × 61 × 4 = 14884
        // floor blocks; stone() and the block-breaking test count against this number.
        for (int x = -30; x <= 30; x++)
            for (int z = -30; z <= 30; z++)
                for (int y = 60; y <= 63; y++)
                    level.m_7731_(new BlockPos(x, y, z), Blocks.f_50069_.m_49966_(), 3);
        caster = TestGame.player(level, "axis caster");
        // The caster stands on the top layer (y 63) at the centre column.
        caster.m_6034_(0.5, 64, 0.5);
        staff = new ItemStack(ModItems.AXIS_MUNDI.get());
        caster.m_21008_(InteractionHand.MAIN_HAND, staff);
        foe = EntityType.f_20497_.m_20615_(level);
        // The foe stands on the same floor 8 blocks along +z, which is the target of the rift and
        // meteor tests.
        foe.m_6034_(0.5, 64, 8.5);
        level.m_7967_(foe);
        // One tick lets the newly added mob settle in the level before any cast looks for targets.
        TestGame.tick(level, 1);
    }

    <T extends Entity> List<T> owned(Class<T> type) {
        // Searches the caster's bounding box grown by 32 on every side and keeps only IOwned
        // entities whose true owner is this exact caster.
        return level.m_6443_(type, caster.m_20191_().m_82400_(32),
                e -> e instanceof IOwned owned && owned.getTrueOwner() == caster);
    }

    @Test
    void quakingRiftRollsOutAheadAndWoundsFoesNotTheCaster() {
        arena();
        // As mixin/goety/QuakingSpellMixin does for a held-past-full quake.
        assertTrue(AxisQuakingRift.cast(level, caster, 6.0F, 9.0, 6.0));
        // Forty ticks give the rift time to travel the 8 blocks out to the foe.
        TestGame.tick(level, 40);
        assertTrue(foe.m_21223_() < foe.m_21233_(), "the foe ahead is struck");
        // The caster's health must still equal its maximum, so the rift must not hurt whoever cast
        // it.
        assertEquals(caster.m_21233_(), caster.m_21223_(), "the caster is spared");
    }

    @Test
    void earthFistRaisesCastersGravityCore() {
        arena();
        // As mixin/goety/EarthFistSpellMixin does in place of Goety's fist, when the staff's upgrade is on.
        assertTrue(AxisStaffEnhancement.isActive(caster, staff, AxisStaffEnhancement.Feature.EARTH_FIST_GRAVITY_CORE));
        assertTrue(AxisEarthFistService.cast(new EarthFistSpell(), level, caster, staff, STATS));
        // One cast must leave exactly one gravity core owned by the caster.
        assertEquals(1, owned(AxisGravityCoreEntity.class).size());
    }

    @Test
    void aBlockBreakingCoreWhoseCasterDiesPutsTheBrokenBlocksBack() {
        arena();
        // Block breaking is switched on only around the cast and switched back in finally. The
        // test therefore relies on the core reading the setting when it is cast, not on later
        // ticks.
        Config.TOOLS.axisMundi.earthFistBreakBlocks.set(true);
        try {
            assertTrue(AxisEarthFistService.cast(new EarthFistSpell(), level, caster, staff, STATS));
        } finally {
            Config.TOOLS.axisMundi.earthFistBreakBlocks.set(false);
        }
        TestGame.tick(level, 40);
        // Any count below 14884 means the core has lifted some floor blocks out of the ground.
        assertTrue(stone() < 61 * 61 * 4, "the core has pulled blocks out of the ground");
        // Damage of Float.MAX_VALUE kills the caster, and the core must then restore the blocks it
        // took.
        caster.m_6469_(TestGame.damage(level, net.minecraft.world.damagesource.DamageTypes.f_286979_), Float.MAX_VALUE);
        TestGame.tick(level, 5);
        assertEquals(61 * 61 * 4, stone(), "every pulled block is back");
    }

    int stone() {
        int stone = 0;
        // Walks the same inclusive box that arena() filled, from (-30, 60, -30) to (30, 63, 30).
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(-30, 60, -30), new BlockPos(30, 63, 30)))
            if (level.m_8055_(pos).m_60713_(Blocks.f_50069_)) stone++;
        return stone;
    }

    @Test
    void ministrousRecruitsInThreeBatchesAndIgnoresARepeatWhilePending() {
        arena();
        // As mixin/goety/MinistrousSpellMixin does for an unsneaking cast.
        PacketAxisCombat before = TestGame.lastSent(ModNetwork.INSTANCE, PacketAxisCombat.class);
        assertTrue(AxisMinistrousRecruit.schedule(new MinistrousSpell(), level, caster, staff, STATS));
        PacketAxisCombat plan = TestGame.lastSent(ModNetwork.INSTANCE, PacketAxisCombat.class);
        assertNotSame(before, plan, "the caster in view of the site is sent its plan");
        assertInstanceOf(AxisCombatData.RecruitPlan.class, plan.body());
        TestGame.tick(level, 20);
        int firstBatch = owned(Summoned.class).size();
        // A second schedule while the first is still pending returns true, but the count below
        // shows that it adds no second squad.
        assertTrue(AxisMinistrousRecruit.schedule(new MinistrousSpell(), level, caster, staff, STATS));
        TestGame.tick(level, 40);
        int all = owned(Summoned.class).size();
        assertTrue(firstBatch > 0 && firstBatch <= 3, "the first batch comes alone: " + firstBatch);
        // Three batches of 3, 3 and 4; a crowded site may skip one, a repeated cast adds none.
        assertTrue(all > firstBatch && all <= 10, "later batches follow, no second squad: " + all);
    }

    @Test
    void eruptionPlacesOwnedTurretsUpToThePlayerLimit() {
        arena();
        // As mixin/goety/AxisEruptionSpellMixin does for each Eruption cast.
        for (int cast = 0; cast < 3; cast++) {
            // Three casts with 5 ticks between them still leave two turrets, so the third is held
            // to the per-player limit.
            AxisEruptionCasting.commitResult(new EruptionSpell(), level, caster, staff, STATS);
            TestGame.tick(level, 5);
        }
        assertEquals(2, owned(AxisEruptionTurretEntity.class).size(), "two turrets per player");
    }

    @Test
    void aKilledTurretsStreamEndsForTheCasterWhenItsBodyLeavesTheLevel() {
        arena();
        AxisEruptionCasting.commitResult(new EruptionSpell(), level, caster, staff, STATS);
        AxisEruptionTurretEntity dead = owned(AxisEruptionTurretEntity.class).get(0);
        dead.m_6469_(TestGame.damage(level, net.minecraft.world.damagesource.DamageTypes.f_286979_), Float.MAX_VALUE);
        // Twenty-five ticks outlast a living entity's death ticks, so the killed turret's body has
        // been removed by the time of the check.
        TestGame.tick(level, 25);
        assertEquals(Entity.RemovalReason.KILLED, dead.m_146911_());
        assertEquals(AxisCombatData.Reason.REMOVED, assertInstanceOf(AxisCombatData.End.class,
                TestGame.lastSent(ModNetwork.INSTANCE, PacketAxisCombat.class).body()).reason(), "the caster sees its turret go");
    }

    @Test
    void skyMeteorFallsOnTheMarkedSpot() {
        arena();
        // As mixin/goety/AxisLightningTrapMixin does when an upgraded thunderstorm trap strikes.
        AxisMeteorFall.fromSky(level, caster, foe.m_20182_(), 6.0F, 2.0, 0, 0);
        // Right after the call, exactly one meteor exists within 64 blocks of the foe's box,
        // before any tick has run.
        assertEquals(1, level.m_6443_(MeteorEntity.class, foe.m_20191_().m_82400_(64), m -> true).size());
        TestGame.tick(level, 40);
        assertTrue(foe.m_21223_() < foe.m_21233_());
    }
}
