/*
 * Wraps the event-bus post inside ForgeHooks.onLivingHurt and onLivingDamage, so each event they
 * post is dispatched within a TrueDamageEventContext scope opened for that event, which the event
 * mixins consult to decide protection. Damage and hurt events also run inside a
 * SpellSchoolHitScope built from the event, its entity and its damage source; any other event gets
 * only the outer scope.
 */
package com.renvivel.goeticlegacy.mixin.forge;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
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
    @WrapOperation(
            method = {"onLivingHurt", "onLivingDamage"},
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraftforge/eventbus/api/IEventBus;post(Lnet/minecraftforge/eventbus/api/Event;)Z"
            )
    )
    private static boolean goeticLegacy$damageEvent(
            IEventBus bus,
            Event event,
            Operation<Boolean> original
    ) {
        // try-with-resources closes both scopes even when a listener throws, the inner school
        // scope before the outer context scope, so neither stays open after the post returns.
        try (TrueDamageEventContext.Scope scope = TrueDamageEventContext.beginEvent(event)) {
            if (event instanceof LivingDamageEvent damage) {
                try (SpellSchoolHitScope.Scope school = SpellSchoolHitScope.event(
                        event,
                        damage.getEntity(),
                        damage.getSource()
                )) {
                    return original.call(bus, event);
                }
            }
            if (event instanceof LivingHurtEvent hurt) {
                try (SpellSchoolHitScope.Scope school = SpellSchoolHitScope.hurtEvent(
                        event,
                        hurt.getEntity(),
                        hurt.getSource()
                )) {
                    return original.call(bus, event);
                }
            }
            // Reached only for events that are neither LivingDamageEvent nor LivingHurtEvent.
            return original.call(bus, event);
        }
    }
}
