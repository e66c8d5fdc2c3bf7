/*
 * Checks the rules the focus spells rest on, mostly by calling spell objects and their static
 * helpers directly instead of casting. It covers which statue entities count toward each focus's
 * summon limit and summon-down time, sneak-cast recall, the crystal spirit roster cap, the
 * crystallization and soaring potency ladders, and how an unfinished starfall charge is dropped.
 * Tests that need a world borrow SpellCastTest's floor, caster, wand and cast helpers.
 */
package com.renvivel.goeticlegacy.common.spell;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.utils.SEHelper;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.earthspirit.EarthSpiritEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.SageStarfallEntity;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallPlayerCast;
import com.renvivel.goeticlegacy.common.entity.statue.StatueEntity;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** The rules the focus spells rest on: limits, recall, potency ladders, cooldowns, charging. */
class SpellRulesTest {
    /**
     * Casts the item to IFocus to reach its spell; an item that is not a focus throws
     * ClassCastException here.
     */
    static ISpell spell(net.minecraft.world.item.Item focus) {
        return ((IFocus) focus).getSpell();
    }

    @Test
    void statueFamiliesCountAgainstTheirOwnLimits() {
        ServerLevel level = TestGame.level();
        StatueSummonSpell guards = (StatueSummonSpell) spell(ModItems.STATUE_GUARD_FOCUS.get());
        StatueSummonSpell golems = (StatueSummonSpell) spell(ModItems.STATUE_GOLEM_FOCUS.get());
        StatueSummonSpell cavalry = (StatueSummonSpell) spell(ModItems.STATUE_CAVALRY_FOCUS.get());
        // These four entities are only created to feed the summon predicates and are never added
        // to the level.
        StatueEntity shield = ModEntities.STATUE_SHIELD_GUARD_SERVANT.get().m_20615_(level);
        StatueEntity archer = ModEntities.STATUE_ARCHER_SERVANT.get().m_20615_(level);
        StatueEntity golem = ModEntities.STATUE_GOLEM_SERVANT.get().m_20615_(level);
        StatueEntity rider = ModEntities.SAGE_CAVALRY.get().m_20615_(level);

        assertTrue(guards.summonPredicate().test(shield) && guards.summonPredicate().test(archer), "guards share one pool");
        assertFalse(guards.summonPredicate().test(golem) || guards.summonPredicate().test(rider));
        assertTrue(golems.summonPredicate().test(golem) && !golems.summonPredicate().test(shield));
        assertTrue(cavalry.summonPredicate().test(rider) && !cavalry.summonPredicate().test(golem));
        // The expected limits are read from the config, so the test follows whatever values are
        // configured.
        assertEquals((int) Config.read(Config.ENTITIES.playerServants.regularSummonLimit), guards.summonLimit());
        assertEquals((int) Config.read(Config.ENTITIES.playerServants.golemSummonLimit), golems.summonLimit());
        // 300 ticks is half of the golems' 600.
        assertEquals(300, guards.SummonDownDuration(), "guards recover twice as fast");
        assertEquals(600, golems.SummonDownDuration());
    }

    @Test
    void sneakCastRecallsTheFormationInsteadOfSummoning() {
        ServerLevel level = SpellCastTest.floorLevel();
        ServerPlayer player = SpellCastTest.caster(level);
        SpellCastTest.cast(level, player, ModItems.STATUE_GUARD_FOCUS.get());
        List<StatueEntity> formation = SpellCastTest.around(level, player, StatueEntity.class);
        assertFalse(formation.isEmpty());
        // The caster moves 20 blocks on both x and z, so statues left at the first spot would sit
        // about 28 blocks away, well outside the 6-block check.
        player.m_6034_(20.5, 64, 20.5);
        player.m_20124_(Pose.CROUCHING);
        SpellCastTest.cast(level, player, ModItems.STATUE_GUARD_FOCUS.get());
        // The count uses a 60-block box so that statues left behind about 28 blocks away are still
        // counted; only the same total as before passes.
        assertEquals(formation.size(), level.m_6443_(StatueEntity.class, player.m_20191_().m_82400_(60), e -> true).size(),
                "no new statues");
        assertTrue(formation.stream().allMatch(s -> s.m_20270_(player) < 6.0F), "all brought back beside the caster");
    }

    @Test
    void crystalSpiritsStopAtThePlayerLimit() {
        ServerLevel level = SpellCastTest.floorLevel();
        ServerPlayer player = SpellCastTest.caster(level);
        int limit = Config.read(Config.ENTITIES.playerCrystalSpiritSummonLimit);
        // Casting limit + 2 times means the last two casts must add nothing.
        for (int cast = 0; cast < limit + 2; cast++) {
            SpellCastTest.cast(level, player, ModItems.CRYSTAL_SPIRIT_FOCUS.get());
        }
        assertEquals(limit, SpellCastTest.around(level, player, EarthSpiritEntity.class).size());
        assertFalse(spell(ModItems.CRYSTAL_SPIRIT_FOCUS.get()).conditionsMet(level, player), "a full roster refuses the cast");
    }

    @Test
    void crystallizationPotencyAlternatesLevelAndDuration() {
        // Potency 0 gives level 1 for 1800 ticks. Potency 4 gives level 3 and 1800 + 2 × 120 =
        // 2040 ticks. Potency 9 stops at level 5 and 2280 = 1800 + 4 × 120. Negative potency falls
        // back to the potency 0 result.
        assertEquals(new CrystallizationSpell.Resolution(1, 1800), CrystallizationSpell.resolve(0));
        assertEquals(new CrystallizationSpell.Resolution(3, 1800 + 2 * 120), CrystallizationSpell.resolve(4));
        assertEquals(new CrystallizationSpell.Resolution(5, 2280), CrystallizationSpell.resolve(9), "capped level and duration");
        assertEquals(new CrystallizationSpell.Resolution(1, 1800), CrystallizationSpell.resolve(-3));
    }

    @Test
    void soaringPotencyPastTheCapShortensTheCooldownNotTheFlight() {
        com.Polarice3.Goety.common.magic.SpellStat stats = new com.Polarice3.Goety.common.magic.SpellStat(5, 0, 0, 0.0, 0, 0.0F);
        int[] launchPotency = new int[1];
        int[] cooldown = new int[1];
        // The stat is built with potency 5; the launch callback records the potency it sees and
        // the cooldown callback records the ticks it is handed.
        SoaringSpell.completeCast(stats, 0, 100, () -> launchPotency[0] = stats.getPotency(), ticks -> cooldown[0] = ticks);
        assertEquals(3, launchPotency[0], "the launch sees the capped potency");
        assertEquals(5, stats.getPotency(), "and the stat is restored");
        assertEquals(25, cooldown[0], "two levels past the cap quarter the cooldown");
        // Potency 3, which is no level past the cap, leaves 100 unchanged, while 100 levels would
        // shrink the cooldown to nothing and is held at 1.
        assertEquals(100, SoaringSpell.reducedCooldown(100, 3));
        assertEquals(1, SoaringSpell.reducedCooldown(100, 100), "never below one tick");
    }

    @Test
    void starfallStoppedEarlyIsCancelledAndAnEarlyReleaseDoesNotCommit() {
        ServerLevel level = SpellCastTest.floorLevel();
        ServerPlayer player = SpellCastTest.caster(level);
        ItemStack wand = SpellCastTest.wandWith(player, ModItems.STARFALL_FOCUS.get());
        ISpell starfall = spell(ModItems.STARFALL_FOCUS.get());
        // Calls the spell's hooks directly: start creates the scene, SpellResult before a full
        // charge leaves it charging, and stopSpell then drops it.
        starfall.startSpell(level, player, wand, starfall.defaultStats());
        SageStarfallEntity scene = StarfallPlayerCast.scene(level, player);
        starfall.SpellResult(level, player, wand, starfall.defaultStats());
        assertTrue(scene.charging(), "released before the charge is full: still charging");
        starfall.stopSpell(level, player, wand, ItemStack.f_41583_, 1, starfall.defaultStats());
        assertTrue(scene.m_213877_(), "stopped early: the charge is dropped");
        // The dropped scene is also forgotten for the player, so the lookup returns null.
        assertNull(StarfallPlayerCast.scene(level, player));
    }
}
