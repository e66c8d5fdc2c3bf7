/*
 * Checks geomancy hits and the statuses they leave on a mob raised to 100 health. One test lands a
 * deteriorating hit through GeomancyDamage, using a cast context that carries its own multiplier
 * and a receipt tag shared across calls. Others grant star fracture and the focus buffs through
 * GeomancyStatusService. Each test ticks the level until its status lapses and checks that the
 * attribute it changed returns to its base value.
 */
package com.renvivel.goeticlegacy.common.spell.geomancy;

import static org.junit.jupiter.api.Assertions.*;

import com.renvivel.goeticlegacy.registries.ModEffects;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/** Geomancy hits as the geomancy spells land them, and the statuses they leave. */
class GeomancyStatusTest {
    /**
     * Only the deterioration test's cast context uses these hit rules.
     */
    static final GeomancyHitRules RULES = new GeomancyHitRules(200, 0, 100, 5, 0.0, false, false);

    static LivingEntity victim(ServerLevel level) {
        LivingEntity mob = EntityType.f_20497_.m_20615_(level);
        // Max health is raised before health is set, so the 100 given to the mob is not held down
        // by its default maximum.
        mob.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22276_).m_22100_(100.0);
        mob.m_21153_(100.0F);
        level.m_7967_(mob);
        return mob;
    }

    @Test
    void deterioratingHitScalesOnceMarksVictimAndLaterHurtsBite() {
        ServerLevel level = TestGame.level();
        ServerPlayer caster = TestGame.player(level, "geomancer");
        caster.m_21051_(com.renvivel.goeticlegacy.registries.ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get()).m_22100_(3.0);
        LivingEntity victim = victim(level);
        DamageSource source = level.m_269111_().m_269075_(caster);
        GeomancyCastContext cast = new GeomancyCastContext(GeomancyCastContext.Source.BASIC,
                GeomancyCastContext.Policy.DETERIORATION, 2.0, RULES);
        CompoundTag receipt = new CompoundTag();

        // 5 × 2 = 10 takes health from 100 to 90; the caster's live multiplier of 3 would have
        // left 85.
        assertTrue(GeomancyDamage.hurt(victim, source, 5.0F, cast, receipt));
        assertEquals(90.0F, victim.m_21223_(), 1e-3, "the cast's own multiplier of 2, once, not the live 3");
        assertEquals(1, GeomancyStatusService.level(victim, ModEffects.DETERIORATION.get()));
        // f_19802_ is reset to 0 before each later hurt, so the only difference from the first
        // call is the receipt it already carries.
        victim.f_19802_ = 0;
        assertFalse(GeomancyDamage.hurt(victim, source, 5.0F, cast, receipt), "one logical hit lands once per victim");

        victim.f_19802_ = 0;
        // A plain hurt of 4 on the marked victim is multiplied by deteriorationDamage(1), so
        // health falls from 90 by 4 times that factor.
        victim.m_6469_(level.m_269111_().m_269425_(), 4.0F);
        assertEquals(90.0F - 4.0F * (float) GeomancyStatusMath.deteriorationDamage(1), victim.m_21223_(), 1e-3,
                "deterioration makes every later hurt heavier");

        var speed = victim.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        assertTrue(speed.m_22135_() < speed.m_22115_(), "deterioration slows the victim");
        // Waits 201 ticks for the deterioration to run out before checking that the slow is gone.
        TestGame.tick(level, 201);
        assertFalse(victim.m_21023_(ModEffects.DETERIORATION.get()));
        assertEquals(speed.m_22115_(), speed.m_22135_(), 1e-9, "the slow ends with the effect");
    }

    @Test
    void starFractureExpiresStepByStepAtHalfTheTime() {
        ServerLevel level = TestGame.level();
        LivingEntity victim = victim(level);
        var armor = victim.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22284_);
        armor.m_22100_(10.0);
        // Grants level 3 for 40 ticks; the checks below expect each lower level to last half as
        // long as the one above it.
        assertTrue(GeomancyStatusService.grantStarFracture(victim, 3, 40));
        assertTrue(armor.m_22135_() < 10.0, "the fracture takes armor");
        // Levels seen, with the tick each began; the next level is laid on the tick after one ends.
        java.util.List<Integer> levels = new java.util.ArrayList<>();
        java.util.List<Integer> starts = new java.util.ArrayList<>();
        int last = 3;
        // Records each change to a positive level together with the tick it was first seen. Level
        // 3 is the starting value so it is not recorded, and the final drop to 0 is skipped by the
        // now > 0 check.
        for (int t = 1; t <= 120; t++) {
            TestGame.tick(level, 1);
            int now = GeomancyStatusService.level(victim, ModEffects.STAR_FRACTURE.get());
            if (now != last && now > 0) {
                levels.add(now);
                starts.add(t);
            }
            last = now;
        }
        assertEquals(java.util.List.of(2, 1), levels, "each level runs out into the one below");
        assertEquals(0, GeomancyStatusService.level(victim, ModEffects.STAR_FRACTURE.get()), "level 1 ends it");
        // The gap between the first two recorded starts is how long level 2 lasted; half of 40 is
        // 20, and the 16 to 24 window allows a few ticks of slack.
        int twoLasted = starts.get(1) - starts.get(0);
        assertTrue(twoLasted > 15 && twoLasted < 25, "level 2 gets half of the 40 ticks: " + twoLasted);
        assertEquals(10.0, armor.m_22135_(), 1e-9, "the armor comes back when the last level ends");
    }

    @Test
    void crystallizationFocusBuffReplacesOtherTiersAndSageIsRefused() {
        ServerLevel level = TestGame.level();
        ServerPlayer player = TestGame.player(level, "buffed");
        // The arguments are tier, level and duration. Tier 0 at level 2 gives amethyst skin, and
        // tier 2 at level 1 then replaces it with arcanization.
        assertTrue(GeomancyStatusService.grantFocusBuff(player, 0, 2, 100));
        assertTrue(GeomancyStatusService.grantFocusBuff(player, 2, 1, 100));
        assertFalse(player.m_21023_(ModEffects.AMETHYST_SKIN.get()), "one focus buff at a time");
        assertTrue(player.m_21023_(ModEffects.ARCANIZATION.get()));
        var magic = player.m_21051_(com.renvivel.goeticlegacy.registries.ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        assertTrue(magic.m_22135_() > magic.m_22115_(), "the buff raises magic damage");
        // Tier 1 with level 0 is refused.
        assertFalse(GeomancyStatusService.grantFocusBuff(player, 1, 0, 100), "level 0 is refused");
        // A sage is refused even with tier 0 and level 1.
        assertFalse(GeomancyStatusService.grantFocusBuff(
                com.renvivel.goeticlegacy.registries.ModEntities.SAGE.get().m_20615_(level), 0, 1, 100));
        // 101 ticks outlasts the 100-tick buff.
        TestGame.tick(level, 101);
        assertFalse(player.m_21023_(ModEffects.ARCANIZATION.get()));
        assertEquals(magic.m_22115_(), magic.m_22135_(), 1e-9, "the gain ends with the buff");
    }
}
