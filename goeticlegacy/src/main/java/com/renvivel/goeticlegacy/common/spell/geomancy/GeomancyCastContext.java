/*
 * Freezes the rules for one geomancy cast so that damage dealt later uses cast-time values. These
 * are the spell, the effect policy, the caster's magic multiplier, the hit rules and optional
 * school data. capture reads the multiplier and school data from the caster. write stores the
 * context under KEY on a carrier tag, and read rebuilds it, returning null when the entry is
 * absent, has the wrong version or is invalid. inherit copies the stored tag from a parent carrier
 * to a child. Both write and inherit leave a carrier untouched when it already holds school data
 * that cannot be read.
 */
package com.renvivel.goeticlegacy.common.spell.geomancy;

import com.renvivel.goeticlegacy.common.spell.damage.SpellExecutionScope;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolData;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolOrigin;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolResolver;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/**
 * Immutable per-cast rules snapshotted before delayed or multi-part geomancy damage begins.
 */
public record GeomancyCastContext(
        GeomancyCastContext.Source spellSource,
        GeomancyCastContext.Policy effectPolicy,
        double magicMultiplier,
        GeomancyHitRules rules,
        SpellSchoolData schools) {
    public static final String KEY = "goeticlegacy:geomancy_cast_v1";

    public enum Source {
        BASIC,
        GEOMANCY_MISSILE,
        METEOR,
        THUNDERSTORM,
        QUAKE,
        ERUPTION,
        SCATTER,
        JUDGMENT,
        LASER,
        SMACK,
        SLAM
    }

    public enum Policy {
        NONE,
        DETERIORATION,
        EARTHBOUND,
        STAR_FRACTURE,
        JUDGMENT
    }

    public GeomancyCastContext(Source source, Policy policy, double magic, GeomancyHitRules rules) {
        this(source, policy, magic, rules, null);
    }

    /**
     * Rejects a null source, policy or rules, and a negative, NaN or infinite multiplier. Schools
     * alone may be null.
     */
    public GeomancyCastContext {
        if (spellSource == null || effectPolicy == null || rules == null || !Double.isFinite(magicMultiplier)
                || magicMultiplier < 0.0) {
            throw new IllegalArgumentException("invalid cast context");
        }
    }

    public boolean replacesOwnStun() {
        return effectPolicy == Policy.DETERIORATION;
    }

    /**
     * Null schools count as a neutral 1.0. For example, magic 1.5 with a school factor of 1.2
     * gives 1.8.
     */
    public double damageMultiplier() {
        return magicMultiplier * (schools == null ? 1.0 : schools.snapshotOrNeutral());
    }

    public static GeomancyCastContext capture(Source source, Policy policy, LivingEntity caster, GeomancyHitRules rules) {
        return capture(source, policy, caster, rules, SpellExecutionScope.current());
    }

    public static GeomancyCastContext capture(Source source, Policy policy, LivingEntity caster,
                                              GeomancyHitRules rules, SpellSchoolOrigin origin) {
        return new GeomancyCastContext(source, policy, GeomancyDamage.snapshotMagic(caster), rules,
                SpellSchoolResolver.capture(caster, origin));
    }

    public void write(CompoundTag carrier) {
        // Prevents an existing unreadable school entry from being overwritten.
        if (hasUnknownSchools(carrier)) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Version", 1);
        tag.m_128359_("Source", spellSource.name());
        tag.m_128359_("Policy", effectPolicy.name());
        tag.m_128347_("Magic", magicMultiplier);
        tag.m_128365_("Rules", rules.save());
        if (schools != null) schools.write(tag);
        carrier.m_128365_(KEY, tag);
    }

    public static GeomancyCastContext read(CompoundTag carrier) {
        if (!carrier.m_128425_(KEY, 10)) return null;
        CompoundTag tag = carrier.m_128469_(KEY);
        // A missing Magic entry would read as 0.0, so the tag is rejected rather than rebuilt with
        // zero magic.
        if (tag.m_128451_("Version") != 1 || !tag.m_128425_("Magic", 99)) return null;
        try {
            return new GeomancyCastContext(Source.valueOf(tag.m_128461_("Source")),
                    Policy.valueOf(tag.m_128461_("Policy")), tag.m_128459_("Magic"),
                    GeomancyHitRules.load(tag.m_128469_("Rules")), SpellSchoolData.read(tag));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static void inherit(CompoundTag parent, CompoundTag child) {
        if (hasUnknownSchools(child)) return;
        if (parent.m_128425_(KEY, 10)) child.m_128365_(KEY, parent.m_128469_(KEY).m_6426_());
    }

    /**
     * A missing KEY reads as an empty tag, so a carrier without a context counts as having no
     * unknown schools.
     */
    private static boolean hasUnknownSchools(CompoundTag carrier) {
        CompoundTag existing = carrier.m_128469_(KEY);
        return existing.m_128441_("goeticlegacy:spell_school_v1")
                && SpellSchoolData.read(existing) == null;
    }
}
