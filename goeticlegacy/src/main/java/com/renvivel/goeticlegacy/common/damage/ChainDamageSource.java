/*
 * Builds two kinds of damage source, a thunder-chain source tied to an attacker and an entity-less
 * source of the redirected type, and gives a null-safe test for the thunder-chain type.
 */
package com.renvivel.goeticlegacy.common.damage;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;

public class ChainDamageSource {

    public static final ResourceKey<DamageType> THUNDER_CHAIN = ResourceKey.m_135785_(Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "thunder_chain"));

    public static boolean isThunderChain(DamageSource source) {
        // Null yields false instead of throwing, so ThunderChainSourceScope.hurt can pass any
        // source it receives.
        return source != null && source.m_276093_(THUNDER_CHAIN);
    }

    public static DamageSource thunderChain(RegistryAccess registryAccess, LivingEntity attacker) {
        return new DamageSource(registryAccess.m_175515_(Registries.f_268580_).m_246971_(THUNDER_CHAIN), attacker);
    }


    public static Holder<DamageType> getChainDamageType(RegistryAccess registryAccess) {
        // The redirected key is rebuilt on every call rather than held in a constant, and it is
        // resolved through the given registry access each time.
        ResourceKey<DamageType> chainKey = ResourceKey.m_135785_(Registries.f_268580_,
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "redirected"));
        return registryAccess.m_175515_(Registries.f_268580_).m_246971_(chainKey);
    }


    public static DamageSource Chain(RegistryAccess registryAccess) {
        return new DamageSource(getChainDamageType(registryAccess));
    }
}
