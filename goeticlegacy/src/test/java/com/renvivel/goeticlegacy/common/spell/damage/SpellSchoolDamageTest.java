/*
 * Gives one caster a geomancy multiplier of 2 and a frost multiplier of 5, then hurts one target
 * for 5 through two gale charges that differ only in whether they were bound to the meteor spell's
 * school for that caster.
 */
package com.renvivel.goeticlegacy.common.spell.damage;

import static org.junit.jupiter.api.Assertions.*;

import com.Polarice3.Goety.api.items.magic.IFocus;
import com.Polarice3.Goety.api.magic.ISpell;
import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.registries.ModEntities;
import com.renvivel.goeticlegacy.registries.ModItems;
import com.renvivel.goeticlegacy.testsupport.TestGame;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

/**
 * Spell-school damage: a spell's projectile is bound to its caster's school when Goety sets its owner
 * (mixin/goety/SpellSchoolOwnerMixin ends in SpellSchoolCarriers.bindCreated, called here the same way), and
 * its hits are scaled by the caster's multiplier for that school when they hurt.
 */
class SpellSchoolDamageTest {
    @Test
    void aProjectileOfAGeomancySpellHitsHarderByTheCastersGeomancyMultiplierOnly() {
        ServerLevel level = TestGame.level();
        ServerPlayer caster = TestGame.player(level, "school caster");
        // Frost is set higher than geomancy, so scaling by the wrong school would show as 25
        // instead of 10.
        caster.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("geomancy").get()).m_22100_(2.0);
        caster.m_21051_(ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get("frost").get()).m_22100_(5.0);
        LivingEntity target = EntityType.f_20497_.m_20615_(level);
        level.m_7967_(target);
        ISpell meteor = ((IFocus) ModItems.METEOR_FOCUS.get()).getSpell();

        // The school comes from the meteor spell's origin passed to bindCreated, not from the
        // projectile's entity type, which is the same for both charges.
        Entity bound = ModEntities.GALE_CHARGE.get().m_20615_(level);
        SpellSchoolCarriers.bindCreated(bound, caster, SpellSchoolResolver.origin(meteor, caster));
        level.m_7967_(bound);
        Entity unbound = ModEntities.GALE_CHARGE.get().m_20615_(level);
        level.m_7967_(unbound);

        // 5 × 2 = 10 for the bound charge, while the unbound one keeps the raw 5.
        assertEquals(10.0F, TestGame.hurt(target, level.m_269111_().m_269104_(bound, caster), 5.0F), 1e-4,
                "the geomancy multiplier, not the frost one");
        assertEquals(5.0F, TestGame.hurt(target, level.m_269111_().m_269104_(unbound, caster), 5.0F), 1e-4,
                "a projectile of no spell is not scaled");
    }
}
