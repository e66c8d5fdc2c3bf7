/*
 * Builds a DamageSource of the addon's FALSE_JUSTICE type, with the given direct and indirect
 * entities.
 */
package com.renvivel.goeticlegacy.utils.enigmaticaddons;

import auviotre.enigmatic.addon.registries.EnigmaticAddonDamageTypes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class TrueDamageHelper {

    public static DamageSource getFalseJusticeDamageSource(Level level, Entity directEntity, Entity indirect) {
        // The damage-type registry is fetched from this level's registry access and FALSE_JUSTICE
        // is resolved in it on every call; no holder is cached.
        Holder<DamageType> falseJustice = level.m_9598_()
                .m_175515_(Registries.f_268580_)
                .m_246971_(EnigmaticAddonDamageTypes.FALSE_JUSTICE);
        return new DamageSource(falseJustice, directEntity, indirect);
    }

    public TrueDamageHelper() {
    }


}
