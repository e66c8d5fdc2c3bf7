/*
 * Defines registry keys for the mod's damage types in the damage type registry, and builds
 * DamageSource objects from them. Each factory looks up the holder for one key in the
 * RegistryAccess it is given and wraps it with the entities that dealt the damage. The lookup
 * happens on every call, so the registry access passed in must contain these keys.
 */
package com.renvivel.goeticlegacy.common.damage;

import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Registry keys and {@link DamageSource} factories for Goetic Legacy magic damage.
 */
public final class ModDamageTypes {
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
	/**
	 * The registry path is "void_sword_true", not the field name, so data files and lookups must
	 * use that path.
	 */
	public static final ResourceKey<DamageType> NIHIL_SWORD_TRUE = ResourceKey.m_135785_(Registries.f_268580_,
			ResourceLocation.fromNamespaceAndPath("goeticlegacy", "void_sword_true"));

	/**
	 * Only static members, so the class cannot be instantiated.
	 */
	private ModDamageTypes() {}

	/**
	 * The single-entity DamageSource constructor uses the attacker as both the direct and the
	 * causing entity.
	 */
	public static DamageSource spear(RegistryAccess registryAccess, LivingEntity attacker) {
		Holder<DamageType> holder = registryAccess.m_175515_(Registries.f_268580_).m_246971_(SPEAR);
		return new DamageSource(holder, attacker);
	}

	/**
	 * Keeps the direct impactor separate from the causing entity, so the hit and the credit for it
	 * can point to different entities.
	 */
	public static DamageSource meteor(RegistryAccess registryAccess, Entity directImpactor, Entity causingEntity) {
		Holder<DamageType> holder = registryAccess.m_175515_(Registries.f_268580_).m_246971_(METEOR);
		return new DamageSource(holder, directImpactor, causingEntity);
	}

	/**
	 * Same shape as meteor, but with the METEOR_PERCENT key, so a source can be matched against
	 * either type.
	 */
	public static DamageSource meteorPercent(RegistryAccess registryAccess, Entity directImpactor, Entity causingEntity) {
		Holder<DamageType> holder = registryAccess.m_175515_(Registries.f_268580_).m_246971_(METEOR_PERCENT);
		return new DamageSource(holder, directImpactor, causingEntity);
	}

	/**
	 * Unlike the meteor factories, the causing entity must be a LivingEntity.
	 */
	public static DamageSource galesWakeTrue(RegistryAccess registryAccess, Entity directImpactor, LivingEntity causingEntity) {
		Holder<DamageType> holder = registryAccess.m_175515_(Registries.f_268580_).m_246971_(GALES_WAKE_TRUE);
		return new DamageSource(holder, directImpactor, causingEntity);
	}

	/**
	 * The flag only picks the key: divineSpear(access, attacker, true) uses divine_spear_piercing,
	 * and false uses divine_spear. The attacker is both the direct and the causing entity.
	 */
	public static DamageSource divineSpear(RegistryAccess registryAccess, LivingEntity attacker, boolean piercing) {
		ResourceKey<DamageType> key = piercing ? DIVINE_SPEAR_PIERCING : DIVINE_SPEAR;
		Holder<DamageType> holder = registryAccess.m_175515_(Registries.f_268580_).m_246971_(key);
		return new DamageSource(holder, attacker);
	}
}
