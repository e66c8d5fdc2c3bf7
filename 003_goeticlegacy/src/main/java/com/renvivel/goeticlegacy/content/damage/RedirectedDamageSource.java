/*
 * Gives callers a DamageSource tied to the goeticlegacy:redirected damage type.
 * getRedirectedDamageType turns the fixed key into a Holder from the supplied registries, and
 * redirected wraps that Holder.
 */
package com.renvivel.goeticlegacy.content.damage;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;

public class RedirectedDamageSource {
    /**
     * The key is rebuilt from the fixed namespace and path each time. The Holder comes from the
     * damage-type registry of the RegistryAccess argument, so the result belongs to those
     * registries.
     */
    public static Holder<DamageType> getRedirectedDamageType(RegistryAccess registryAccess) {
        ResourceKey<DamageType> redirectKey = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("goeticlegacy", "redirected"));
        return registryAccess.m_175515_(Registries.f_268580_).m_246971_(redirectKey);
    }

    public static DamageSource redirected(RegistryAccess registryAccess) {
        return new DamageSource(getRedirectedDamageType(registryAccess));
    }
}
