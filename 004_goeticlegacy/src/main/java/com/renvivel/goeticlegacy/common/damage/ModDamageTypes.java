/*
 * Holds the keys of the mod's spear and meteor damage types and turns them into damage sources
 * that carry entities. The spear source uses the attacker as both its direct and its causing
 * entity. The meteor source keeps the projectile and the caster apart.
 */
package com.renvivel.goeticlegacy.common.damage;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ModDamageTypes {
    public static final ResourceKey<DamageType> SPEAR = ResourceKey.m_135785_(Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "spear"));
    public static final ResourceKey<DamageType> METEOR = ResourceKey.m_135785_(Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "meteor"));

    private ModDamageTypes() {}

    /**
     * The two-argument DamageSource constructor uses the attacker for both the direct and the
     * causing entity.
     */
    public static DamageSource spear(RegistryAccess registries, LivingEntity attacker) {
        return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(SPEAR), attacker);
    }

    /**
     * The projectile is the direct entity and the caster is the causing entity, so blame goes to
     * the caster.
     */
    public static DamageSource meteor(RegistryAccess registries, Entity projectile, Entity caster) {
        return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(METEOR),
                projectile, caster);
    }
}
