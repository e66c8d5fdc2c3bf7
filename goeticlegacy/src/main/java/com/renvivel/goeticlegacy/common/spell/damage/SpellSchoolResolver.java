package com.renvivel.goeticlegacy.common.spell.damage;

import com.Polarice3.Goety.api.magic.ISpell;
import com.Polarice3.Goety.api.magic.SpellType;
import com.renvivel.goeticlegacy.common.item.lantern.soul.LanternSoulSchoolEffects;
import com.renvivel.goeticlegacy.registries.ModAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraftforge.registries.RegistryObject;

/** Resolves Goety spell types into caster attributes by school ID. */
public final class SpellSchoolResolver {
    private SpellSchoolResolver() {
    }

    /** Adds one school to the current spell's origin. */
    @Nullable
    public static SpellSchoolOrigin addedCurrent(String school) {
        return added(SpellExecutionScope.current(), school);
    }

    @Nullable
    public static SpellSchoolOrigin added(@Nullable SpellSchoolOrigin origin, String school) {
        // An invalid school or a missing origin returns null instead of throwing.
        if (origin == null || !SpellSchoolOrigin.validId(school)) {
            return null;
        }
        // An already-present school is accepted even when the set is full.
        if (!origin.schools().contains(school) && origin.schools().size() == SpellSchoolOrigin.MAX_SCHOOLS) {
            return null;
        }
        return origin.withSchools(List.of(school));
    }

    /**
     * Returns null on the client or for invalid/overflowing spell types, rather than a partial origin.
     */
    @Nullable
    public static SpellSchoolOrigin origin(ISpell spell, LivingEntity caster) {
        if (spell == null || caster == null || caster.level().isClientSide) {
            return null;
        }
        return describe(spell, caster.getUUID());
    }

    @Nullable
    public static SpellSchoolOrigin describe(ISpell spell, UUID caster) {
        if (spell == null || caster == null) {
            return null;
        }
        List<SpellType> types = spell.getSpellTypes();
        // A null type, an invalid base name or more than 16 types yields null; duplicates count
        // toward the limit.
        if (types == null || types.size() > SpellSchoolOrigin.MAX_SCHOOLS) {
            return null;
        }
        ArrayList<String> ids = new ArrayList<>();
        for (SpellType type : types) {
            if (type == null || !SpellSchoolOrigin.validId(type.getBaseName())) {
                return null;
            }
            ids.add(type.getBaseName());
        }
        return new SpellSchoolOrigin(caster, ids);
    }

    /** Only for the origin's own caster. Missing/invalid/unregistered attributes neutralise individual terms. */
    public static double multiplier(@Nullable LivingEntity caster, @Nullable SpellSchoolOrigin origin) {
        // Only the origin's own caster applies its attributes; any mismatch yields the neutral
        // 1.0.
        if (caster == null || origin == null || !caster.getUUID().equals(origin.caster())) {
            return 1.0;
        }
        // Each school's term is its attribute value plus the lantern soul bonus, capped at 255.
        return SpellSchoolMath.combine(origin.schools(), id -> {
            RegistryObject<Attribute> registered = ModAttributes.SPELL_SCHOOL_DAMAGE_MULTIPLIERS.get(id);
            AttributeInstance attribute = registered == null ? null : caster.getAttribute(registered.get());
            // An unregistered school or an attribute the caster lacks counts as 1.0, and the soul
            // bonus is still added.
            double authored = attribute == null ? 1.0 : attribute.getValue();
            double soul = LanternSoulSchoolEffects.spellBonus(caster, id);
            return Math.min(255.0, authored + soul);
        });
    }

    /** Captures the origin together with a snapshot of the caster's multiplier. */
    @Nullable
    public static SpellSchoolData capture(LivingEntity caster) {
        // This returns null when SpellExecutionScope has no current origin.
        return capture(caster, SpellExecutionScope.current());
    }

    @Nullable
    public static SpellSchoolData capture(LivingEntity caster, @Nullable SpellSchoolOrigin origin) {
        // The multiplier is computed now and stored as a fixed value. combine keeps it within [0,
        // 255], so the record accepts it.
        return origin == null || caster == null || !caster.getUUID().equals(origin.caster()) ? null
            : new SpellSchoolData(origin, multiplier(caster, origin));
    }
}
