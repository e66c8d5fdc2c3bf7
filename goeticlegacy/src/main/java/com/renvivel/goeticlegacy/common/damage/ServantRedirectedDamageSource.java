/*
 * Builds damage sources with no attacker from the goeticlegacy:servant_redirect damage type,
 * resolved from the damage type registry of the registry access passed in.
 */
package com.renvivel.goeticlegacy.common.damage;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public class ServantRedirectedDamageSource {
    /**
     * Rebuilds the resource key on each call and resolves its holder from the damage type registry
     * of the access passed in.
     */
    public static Holder<DamageType> getDamageType(RegistryAccess registryAccess) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(
                Registries.f_268580_,
                ResourceLocation.fromNamespaceAndPath("goeticlegacy", "servant_redirect")
        );
        return registryAccess.m_175515_(Registries.f_268580_).m_246971_(key);
    }

    /**
     * The resulting source carries only the damage type, with no direct or causing entity
     * attached.
     */
    public static DamageSource create(RegistryAccess registryAccess) {
        return new DamageSource(getDamageType(registryAccess));
    }
}
