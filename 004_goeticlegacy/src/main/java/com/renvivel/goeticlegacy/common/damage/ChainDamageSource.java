/*
 * Builds damage sources with no attacker from a damage type that is looked up by key in the given
 * registry access; the key used here is goeticlegacy:redirected.
 */
package com.renvivel.goeticlegacy.common.damage;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public class ChainDamageSource {
    /**
     * Rebuilds the resource key on each call and resolves its holder from the damage type registry
     * of the access passed in.
     */
    public static Holder<DamageType> getChainDamageType(RegistryAccess registryAccess){
        ResourceKey<DamageType> key = ResourceKey.m_135785_(Registries.f_268580_,
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "redirected"));
        return registryAccess.m_175515_(Registries.f_268580_).m_246971_(key);
    }

    public static DamageSource Chain(RegistryAccess registryAccess) {
        return new DamageSource(getChainDamageType(registryAccess));
    }

}
