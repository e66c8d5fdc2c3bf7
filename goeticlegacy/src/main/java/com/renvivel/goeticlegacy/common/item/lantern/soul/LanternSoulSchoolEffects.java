/*
 * Maps certain lantern soul kinds to servant schools and turns an owner's active souls into two
 * numbers. The first is an additive spell-damage bonus for a caster's spells of a matching school.
 * The second is a damage reduction for that owner's servants that belong to a matching school.
 * Both walk LanternSoulCarrierPolicy.active for the owning server player and read each soul's own
 * correction toggle to pick the standard or corrected value. Resistance first passes the hit
 * through ordinary, so excluded damage kinds get no reduction.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;
import com.renvivel.goeticlegacy.common.servant.effect.ServantSchool;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;

public final class LanternSoulSchoolEffects {

    private LanternSoulSchoolEffects() {
    }

    /**
     * Only five kinds map to a school. Any other kind gives null, which both summing loops skip,
     * so such souls add nothing to either total.
     */
    @Nullable
    private static ServantSchool school(LanternSoulKind kind) {
        return switch (kind) {
            case BONE_LORD -> ServantSchool.FROST;
            case SKULL_LORD -> ServantSchool.NECROMANCY;
            case WITHER_NECROMANCER -> ServantSchool.NETHER;
            case WIGHT -> ServantSchool.ABYSS;
            case ENDERSENT -> ServantSchool.VOID;
            default -> null;
        };
    }

    /**
     * Any caster that is not a server player passing the two owner-state checks gets 0.
     */
    public static double spellBonus(LivingEntity caster, String schoolId) {
        if (!(caster instanceof ServerPlayer owner) || !owner.m_6084_() || owner.m_5833_()) {
            return 0;
        }
        // Each active soul whose school id equals schoolId adds its kind's damage value, chosen by
        // that soul's own toggle. Matching souls stack: for example, 0.1 and 0.15 give 0.25.
        double bonus = 0;
        for (LanternSoulCarrierPolicy.ActiveSoul soul : LanternSoulCarrierPolicy.active(owner)) {
            ServantSchool school = school(soul.kind());
            if (school != null && school.id().equals(schoolId)) {
                bonus += soul.kind().damage(soul.context().correctionEnabled(soul.kind().correction()));
            }
        }
        return bonus;
    }

    /**
     * Sums the matching-school ordinary-damage resistance an owner's active souls contribute
     * against one hit, returning the combined reduction clamped to 1.0.
     */
    public static double resistance(LivingEntity target, DamageSource source) {
        if (!target.m_6084_() || target.m_213877_() || !ordinary(target, source)) {
            return 0;
        }
        // The reduction only applies to entities attributed to a server-player owner. An
        // unattributed target, or one owned by a non-player, returns 0.
        ServantAttackAttribution attribution = ServantAttackAttribution.of(target);
        if (attribution == null || !(attribution.owner() instanceof ServerPlayer owner) || !owner.m_6084_() || owner.m_5833_()) {
            return 0;
        }
        // A servant can resolve to several schools, so every active soul whose school is in that
        // set contributes.
        Set<ServantSchool> membership = ServantSchool.resolve(target);
        double reduction = 0;
        for (LanternSoulCarrierPolicy.ActiveSoul soul : LanternSoulCarrierPolicy.active(owner)) {
            ServantSchool school = school(soul.kind());
            if (school != null && membership.contains(school)) {
                reduction += Config.read(soul.context().correctionEnabled(soul.kind().correction())
                        ? Config.LANTERN_SOULS.schoolCorrectedResistance : Config.LANTERN_SOULS.schoolResistance);
            }
        }
        // The sum is capped above at 1 so the reduction never exceeds the whole hit. For example,
        // two souls at 0.6 each sum to 1.2 and return 1.0.
        return Math.min(1, reduction);
    }

    /**
     * Returns false for the listed damage types and tags, for hits taken while true damage or a
     * holy-armor settlement is being applied to the target, and when the level flag in the first
     * check is set. For all of these, resistance returns 0.
     */
    private static boolean ordinary(LivingEntity target, DamageSource source) {
        return !target.m_9236_().f_46443_
                && !source.m_276093_(ModDamageSource.DISMISSED)
                && !source.m_276093_(DamageTypes.f_286979_)
                && !source.m_276093_(DamageTypes.f_268724_)
                && !source.m_269533_(DamageTypeTags.f_268738_)
                && !source.m_269533_(DamageTypeTags.f_268437_)
                && !source.m_269533_(DamageTypeTags.f_268630_)
                && !TrueDamageUtils.isApplyingTrueDamage(target)
                && !HolyArmorDotDamageSource.isSettlement(target, source)
                && !source.m_276093_(AxisBurrowingConstructs.damageType())
                && !source.m_276093_(ModDamageTypes.METEOR_PERCENT)
                && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE)
                && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING);
    }
}
