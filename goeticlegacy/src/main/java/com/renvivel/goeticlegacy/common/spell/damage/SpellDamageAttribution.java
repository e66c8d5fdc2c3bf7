/*
 * Turns a Forge hurt or damage event into the player credited with spell damage, with spell-school
 * data where it can be found. School data comes first from SpellSchoolHitScope for that event, and
 * otherwise from SpellSchoolCarriers for the source. It counts only when the credited owner is a
 * Player on a ServerLevel; otherwise the legacy SpellDamageSourceClassifier result gives a player
 * with null school, and anything else gives null.
 */
package com.renvivel.goeticlegacy.common.spell.damage;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/** Forge living damage-event adapter for the spell-school resolver. */
public record SpellDamageAttribution(Player caster, @Nullable SpellSchoolData school) {
	@Nullable
	public static SpellDamageAttribution resolve(LivingDamageEvent event) {
		return resolve(event, event.getEntity(), event.getSource());
	}

	@Nullable
	public static SpellDamageAttribution resolve(LivingHurtEvent event) {
		return resolve(event, event.getEntity(), event.getSource());
	}

	@Nullable
	private static SpellDamageAttribution resolve(Object event, LivingEntity target, DamageSource source) {
		if (SpellDamageSourceClassifier.excludes(source)) return null;
		SpellSchoolData data = SpellSchoolHitScope.data(event);
		boolean explicit = data != null;
		if (data == null) data = SpellSchoolCarriers.from(source);
		if (data != null && target.m_9236_() instanceof ServerLevel level) {
			// Explicit hit data names its caster through the origin, looked up with level.m_8791_;
			// carrier data, or a lookup that gives no living entity, goes through
			// SpellSchoolCarriers.caster instead. A non-player owner drops to the legacy check
			// rather than returning null.
			LivingEntity owner = explicit && level.m_8791_(data.origin().caster()) instanceof LivingEntity living
					? living
					: SpellSchoolCarriers.caster(data, source, level);
			if (owner instanceof Player player) return new SpellDamageAttribution(player, data);
		}
		var legacy = SpellDamageSourceClassifier.classifySource(source);
		return legacy.isSpellDamage() && legacy.getCaster() != null
				? new SpellDamageAttribution(legacy.getCaster(), null) : null;
	}
}
