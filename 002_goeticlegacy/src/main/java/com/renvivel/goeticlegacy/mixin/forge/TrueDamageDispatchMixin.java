/*
 * Wraps the event-bus post inside Forge's living hurt and damage hooks so that listeners run with
 * extra context active. Every post enters TrueDamageEventContext. Damage events also open a
 * SpellSchoolHitScope event scope. Hurt events open a hurt-event scope and bind the event to
 * NihilAvoidanceScope. Each enter returns a previous value that the matching finally restores, so
 * nested posts unwind in reverse order even if a listener throws.
 */
package com.renvivel.goeticlegacy.mixin.forge;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.armor.domain.NihilAvoidanceScope;
import com.renvivel.goeticlegacy.common.spell.damage.SpellSchoolHitScope;
import com.renvivel.goeticlegacy.utils.TrueDamageEventContext;

import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = ForgeHooks.class, remap = false)
public abstract class TrueDamageDispatchMixin {
	/**
	 * Forge emits both event phases through this static dispatch, so one operation hook can scope both HURT and DAMAGE.
	 */
	@WrapOperation(
			method = { "onLivingHurt", "onLivingDamage" },
			at = @At(value = "INVOKE", target = "Lnet/minecraftforge/eventbus/api/IEventBus;post(Lnet/minecraftforge/eventbus/api/Event;)Z")
	)
	private static boolean goeticLegacy$damageEvent(IEventBus bus, Event event, Operation<Boolean> original) {
		// The true-damage context is entered outside the type checks, so it covers every branch
		// and is the last thing restored.
		Object trueDamagePrev = TrueDamageEventContext.enterEvent(event);
		try {
			if (event instanceof LivingDamageEvent damage) {
				Object schoolPrev = SpellSchoolHitScope.enterEvent(event, damage.getEntity(), damage.getSource());
				try {
					return original.call(bus, event);
				} finally {
					SpellSchoolHitScope.exitEvent(schoolPrev);
				}
			}
			if (event instanceof LivingHurtEvent hurt) {
				Object schoolPrev = SpellSchoolHitScope.enterHurtEvent(event, hurt.getEntity(), hurt.getSource());
				// Binding happens before the post, so hurt listeners can already see the bound
				// event.
				NihilAvoidanceScope.bindDispatchEvent(hurt);
				try {
					return original.call(bus, event);
				} finally {
					SpellSchoolHitScope.exitEvent(schoolPrev);
				}
			}
			// Fallback for any other event reaching this call site; only the true-damage context
			// is scoped for it.
			return original.call(bus, event);
		} finally {
			TrueDamageEventContext.exitEvent(trueDamagePrev);
		}
	}
}
