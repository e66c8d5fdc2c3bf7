/*
 * Declares keys for six damage types in the goeticlegacy namespace and factory methods that turn
 * each key into a DamageSource. Only the keys are built once. Each factory resolves its key
 * through the given RegistryAccess at call time, so the matching damage type must exist in that
 * access's damage-type registry whenever a factory runs.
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
    /**
     * Each key pairs the damage-type registry with a namespaced id, and the id path must match a
     * damage-type entry the registry actually holds.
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

    private ModDamageTypes() {}

    /**
     * Uses the single-entity constructor, so no projectile or other direct entity is recorded
     * apart from the attacker.
     */
    public static DamageSource spear(RegistryAccess registries, LivingEntity attacker) {
        return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(SPEAR), attacker);
    }

    /**
     * Passes the projectile first and the caster second, the same order meteorPercent and
     * galesWakeTrue use for their two entities.
     */
    public static DamageSource meteor(RegistryAccess registries, Entity projectile, Entity caster) {
        return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(METEOR), projectile, caster);
    }

    public static DamageSource meteorPercent(RegistryAccess registries, Entity projectile, Entity caster) {
        return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(METEOR_PERCENT),
                projectile, caster);
    }

    public static DamageSource galesWakeTrue(RegistryAccess registries, Entity direct, LivingEntity attacker) {
        return new DamageSource(registries.m_175515_(Registries.f_268580_).m_246971_(GALES_WAKE_TRUE),
                direct, attacker);
    }

    /**
     * The flag only chooses the key: true gives DIVINE_SPEAR_PIERCING and false gives
     * DIVINE_SPEAR, with the same single attacker either way.
     */
    public static DamageSource divineSpear(RegistryAccess registries, LivingEntity attacker, boolean piercing) {
        return new DamageSource(registries.m_175515_(Registries.f_268580_)
                .m_246971_(piercing ? DIVINE_SPEAR_PIERCING : DIVINE_SPEAR), attacker);
    }
}
