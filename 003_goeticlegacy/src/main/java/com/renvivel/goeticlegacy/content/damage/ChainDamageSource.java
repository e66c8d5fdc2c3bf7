/*
 * Builds a DamageSource for the mod's goeticlegacy:redirected damage type. It resolves that type
 * through whichever RegistryAccess the caller passes, and it does so again on every call.
 */
package com.renvivel.goeticlegacy.content.damage;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public class ChainDamageSource {
    public static Holder<DamageType> getChainDamageType(RegistryAccess registryAccess) {
        ResourceKey<DamageType> chainKey = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("goeticlegacy", "redirected"));
        return registryAccess.m_175515_(Registries.f_268580_).m_246971_(chainKey);
    }

    /**
     * Returns a new DamageSource on each call and caches nothing, so each use repeats the registry
     * lookup in getChainDamageType.
     */
    public static DamageSource Chain(RegistryAccess registryAccess) {
        return new DamageSource(getChainDamageType(registryAccess));
    }
}
