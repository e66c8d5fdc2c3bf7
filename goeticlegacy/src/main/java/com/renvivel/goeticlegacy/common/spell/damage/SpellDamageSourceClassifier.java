/*
 * Classifies a damage source as Goety spell damage and names the player to credit, using only the
 * source's direct and indirect entities and its damage type. Excluded sources are rejected first;
 * the checks then run in a fixed order, the first match wins, and the result is tagged with layer
 * 1, 2 or 3. Layer 1 needs a player who is casting, or Goety-only magic damage. Layer 2 relies on
 * what the direct entity is. Layer 3 catches any remaining Goety-only magic damage that has a
 * player on the source.
 */
package com.renvivel.goeticlegacy.common.spell.damage;

import com.Polarice3.Goety.api.entities.ISpellEntity;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.spell.SpellContextTracker;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.registries.ForgeRegistries;

/** Source-only classifier for Goety spell damage. */
public class SpellDamageSourceClassifier {
	private static final Set<String> KNOWN_NON_ISPELL_SPELL_ENTITY_CLASSES = Set.of(
			"com.Polarice3.Goety.common.entities.projectiles.IceSpike",
			"com.Polarice3.Goety.common.entities.projectiles.FireTornado",
			"com.Polarice3.Goety.common.entities.projectiles.MagicBolt"
	);
	private static final Set<String> ARROW_SPELL_TAGS = Set.of("rainArrow");

	private SpellDamageSourceClassifier() {
	}

	public static SpellDamageClassification classify(LivingDamageEvent event) {
		return classifySource(event.getSource());
	}

	public static SpellDamageClassification classify(LivingHurtEvent event) {
		return classifySource(event.getSource());
	}

	/**
	 * Shared with SpellDamageAttribution, so a null source, a thunder chain, holy armor damage
	 * over time, or the DISMISSED or METEOR_PERCENT damage type never counts as spell damage on
	 * either path.
	 */
	static boolean excludes(DamageSource source) {
		return source == null
				|| ChainDamageSource.isThunderChain(source)
				|| source instanceof HolyArmorDotDamageSource
				|| source.m_276093_(ModDamageSource.DISMISSED)
				|| source.m_276093_(ModDamageTypes.METEOR_PERCENT);
	}

	static SpellDamageClassification classifySource(DamageSource source) {
		if (excludes(source)) return SpellDamageClassification.notSpell();
		Entity directEntity = source.m_7640_();
		Entity indirectEntity = source.m_7639_();
		String damageType = "unknown";
		try { damageType = source.m_269415_().f_268677_(); } catch (Exception ignored) {}

		// Layer 1: player casting context or Goety-only magic damage; layer 2: spell entities, known carriers and
		// spell arrows; layer 3: Goety-only magic damage with a player source.
		boolean layer1Applicable = false;
		Player layer1Player = null;
		// Layer 1 picks a player only when the player hit directly with no indirect entity or the
		// same one, or when an indirect player stands behind a direct entity that is an
		// ISpellEntity, has a com.Polarice3.Goety class or has a goety registry namespace; a
		// direct player with a different indirect entity gets none.
		if (directEntity instanceof Player directPlayer) {
			if (indirectEntity instanceof Player indirectPlayer && directPlayer == indirectPlayer) {
				layer1Applicable = true;
				layer1Player = directPlayer;
			} else if (indirectEntity == null) {
				layer1Applicable = true;
				layer1Player = directPlayer;
			}
		} else if (indirectEntity instanceof Player indirectPlayer) {
			boolean isSpellProjectile = directEntity instanceof ISpellEntity
					|| (directEntity != null && directEntity.getClass().getName().startsWith("com.Polarice3.Goety"))
					|| isEntityFromGoetyMod(directEntity);
			if (isSpellProjectile) {
				layer1Applicable = true;
				layer1Player = indirectPlayer;
			}
		}
		if (layer1Applicable && layer1Player != null) {
			// Layer 1 results are the only ones passing true as the third argument; a chosen
			// player who is neither casting nor hit by Goety-only magic damage falls through to
			// the later checks.
			if (SpellContextTracker.isInCastingState(layer1Player)) return SpellDamageClassification.asSpell(layer1Player, 1, true);
			if (GoetyOnlyMagicDamageSet.matches(source)) return SpellDamageClassification.asSpell(layer1Player, 1, true);
		}
		// Spell entities credit the source's indirect player first, then a projectile's m_19749_
		// result; exceptions there are swallowed so the remaining checks still run.
		if (directEntity instanceof ISpellEntity) {
			if (indirectEntity instanceof Player indirectPlayer) return SpellDamageClassification.asSpell(indirectPlayer, 2, false);
			if (directEntity instanceof Projectile projectile) {
				try {
					Entity owner = projectile.m_19749_();
					if (owner instanceof Player ownerPlayer) return SpellDamageClassification.asSpell(ownerPlayer, 2, false);
				} catch (Exception ignored) {}
			}
		}
		if (directEntity instanceof Player directPlayer && indirectEntity instanceof ISpellEntity) {
			return SpellDamageClassification.asSpell(directPlayer, 2, false);
		}
		// Exact class-name match, so subclasses of the three listed classes are not covered here.
		if (matchesKnownNonISpellEntityClass(directEntity) && indirectEntity instanceof Player indirectPlayer) {
			return SpellDamageClassification.asSpell(indirectPlayer, 2, false);
		}
		// Arrows qualify by the rainArrow tag in m_19880_ or by a com.Polarice3.Goety class, then
		// credit the owner before the indirect player; a qualifying arrow with neither falls
		// through.
		if (directEntity instanceof AbstractArrow abstractArrow) {
			boolean hasSpellTag = hasArrowSpellTag(abstractArrow);
			boolean isGoetyArrowClass = abstractArrow.getClass().getName().startsWith("com.Polarice3.Goety");
			if (hasSpellTag || isGoetyArrowClass) {
				try {
					Entity owner = abstractArrow.m_19749_();
					if (owner instanceof Player ownerPlayer) return SpellDamageClassification.asSpell(ownerPlayer, 2, false);
				} catch (Exception ignored) {}
				if (indirectEntity instanceof Player indirectPlayer) return SpellDamageClassification.asSpell(indirectPlayer, 2, false);
			}
		}
		// Unlike layer 1 this uses only the registry namespace, so a com.Polarice3.Goety class
		// registered under another namespace is not matched here.
		if (directEntity != null && !(directEntity instanceof Player) && isEntityFromGoetyMod(directEntity)) {
			if (indirectEntity instanceof Player indirectPlayer) return SpellDamageClassification.asSpell(indirectPlayer, 2, false);
			if (directEntity instanceof Projectile projectile) {
				try {
					Entity owner = projectile.m_19749_();
					if (owner instanceof Player ownerPlayer) return SpellDamageClassification.asSpell(ownerPlayer, 2, false);
				} catch (Exception ignored) {}
			}
		}
		// Layer 3 catches Goety-only magic damage whose player was not credited earlier, for
		// example a non-Goety direct entity with an indirect player; a direct player is preferred
		// over the indirect one.
		if (GoetyOnlyMagicDamageSet.matches(source)) {
			Player caster = null;
			if (directEntity instanceof Player directPlayer) caster = directPlayer;
			else if (indirectEntity instanceof Player indirectPlayer) caster = indirectPlayer;
			if (caster != null) return SpellDamageClassification.asSpell(caster, 3, false);
		}
		return SpellDamageClassification.notSpell();
	}

	private static boolean matchesKnownNonISpellEntityClass(Entity entity) {
		if (entity == null) return false;
		String className = entity.getClass().getName();
		return KNOWN_NON_ISPELL_SPELL_ENTITY_CLASSES.contains(className);
	}

	private static boolean hasArrowSpellTag(AbstractArrow arrow) {
		if (arrow == null) return false;
		for (String tag : ARROW_SPELL_TAGS) if (arrow.m_19880_().contains(tag)) return true;
		return false;
	}

	/**
	 * True when the lowercased m_135827_() of the entity type's registry key contains goety, so a
	 * key namespaced goety matches; a missing key or any exception gives false.
	 */
	private static boolean isEntityFromGoetyMod(Entity entity) {
		if (entity == null) return false;
		try {
			ResourceLocation registryName = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
			if (registryName == null) return false;
			return registryName.m_135827_().toLowerCase().contains("goety");
		} catch (Exception ignored) {
			return false;
		}
	}
}
