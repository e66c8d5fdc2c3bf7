/*
 * Declares registry keys for the mod's damage types under the goeticlegacy namespace and builds
 * DamageSource objects from them. Each factory looks up the damage type for its key in the damage
 * type registry of the given RegistryAccess, then wraps it with the entities involved. Spear-style
 * sources take only an attacker. Meteor and gale sources take a direct entity together with a
 * separate source entity.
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

/** Registry keys and damage source factories for the mod's damage types. */
public final class ModDamageTypes {
    /**
     * Each key's path is the identifier that the registry lookups in the factories below must find
     * in the damage type registry.
     */
    public static final ResourceKey<DamageType> SPEAR = ResourceKey.m_135785_(Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "spear"));
    public static final ResourceKey<DamageType> METEOR = ResourceKey.m_135785_(Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "meteor"));
    public static final ResourceKey<DamageType> METEOR_PERCENT = ResourceKey.m_135785_(Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "meteor_percent"));
    public static final ResourceKey<DamageType> GALES_WAKE_TRUE = ResourceKey.m_135785_(Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "gales_wake_true"));
    public static final ResourceKey<DamageType> DIVINE_SPEAR = ResourceKey.m_135785_(Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "divine_spear"));
    public static final ResourceKey<DamageType> DIVINE_SPEAR_PIERCING = ResourceKey.m_135785_(Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "divine_spear_piercing"));
    public static final ResourceKey<DamageType> NIHIL_SWORD_TRUE = ResourceKey.m_135785_(Registries.f_268580_,
            ResourceLocation.fromNamespaceAndPath("goeticlegacy", "nihil_sword_true"));

    private ModDamageTypes() {
    }

    public static DamageSource spear(RegistryAccess registries, LivingEntity attacker) {
        return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(SPEAR), attacker);
    }

    /**
     * The projectile is the direct cause and sourceEntity is the one credited, so their argument
     * order matters.
     */
    public static DamageSource meteor(RegistryAccess registries, Entity projectile, Entity sourceEntity) {
        return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(METEOR),
                projectile, sourceEntity);
    }

    public static DamageSource meteorPercent(RegistryAccess registries, Entity projectile, Entity sourceEntity) {
        return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(METEOR_PERCENT),
                projectile, sourceEntity);
    }

    /**
     * Same pattern as meteor, but the source here is a living entity while the direct entity may
     * be any entity.
     */
    public static DamageSource galesWakeTrue(RegistryAccess registries, Entity directEntity, LivingEntity sourceEntity) {
        return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(GALES_WAKE_TRUE),
                directEntity, sourceEntity);
    }

    /**
     * The flag picks the key: piercing true gives DIVINE_SPEAR_PIERCING, and false gives
     * DIVINE_SPEAR. The lookup and the attacker are the same in both cases.
     */
    public static DamageSource divineSpear(RegistryAccess registries, LivingEntity attacker, boolean piercing) {
        return new DamageSource(registries.m_175515_(Registries.f_268580_)
                .m_246971_(piercing ? DIVINE_SPEAR_PIERCING : DIVINE_SPEAR), attacker);
    }
}
