/*
 * Routes the main stages of living-entity damage through TransfixScrollEffects. Totem checks
 * report their outcome afterwards. The whole hurt call and both absorb steps (armor and magic) are
 * handed over with a callback that runs the vanilla code. The shield event is passed on after
 * Forge posts it, so the effects see each stage in the order vanilla damage runs.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.renvivel.goeticlegacy.common.item.curios.scroll.TransfixScrollEffects;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntity.class)
public abstract class TransfixDamageMixin {
    /**
     * The vanilla totem check runs first, so totemResult learns whether the entity was saved.
     */
    @WrapMethod(method = "checkTotemDeathProtection(Lnet/minecraft/world/damagesource/DamageSource;)Z")
    private boolean goeticLegacy$transfixTotem(DamageSource source, Operation<Boolean> original) {
        boolean saved = original.call(source);
        // The return value is not changed here, so the effect can only react to the outcome.
        TransfixScrollEffects.totemResult((LivingEntity) (Object) this, source, saved);
        return saved;
    }

    /**
     * TransfixScrollEffects.hurt decides what to return, and the lambda runs the vanilla hurt with
     * whatever source and amount it passes in.
     */
    @WrapMethod(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z")
    private boolean goeticLegacy$transfix(DamageSource source, float amount, Operation<Boolean> original) {
        return TransfixScrollEffects.hurt((LivingEntity) (Object) this, source, amount, (componentSource, componentAmount) ->
                original.call(componentSource, componentAmount));
    }

    /**
     * remap is false because ForgeHooks is not a Minecraft class. require = 1 makes loading fail
     * if the call site is gone.
     */
    @WrapOperation(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraftforge/common/ForgeHooks;onShieldBlock(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/damagesource/DamageSource;F)Lnet/minecraftforge/event/entity/living/ShieldBlockEvent;",
                    remap = false),
            require = 1)
    private ShieldBlockEvent goeticLegacy$transfixShield(LivingEntity target, DamageSource source, float amount,
                                                         Operation<ShieldBlockEvent> original) {
        // The event comes back after Forge has posted it and before hurt reads its results, so
        // shield sees the final handler state.
        ShieldBlockEvent event = original.call(target, source, amount);
        TransfixScrollEffects.shield(event);
        return event;
    }

    /**
     * Armor absorption goes through the same defense entry as magic absorption, each with its own
     * vanilla step as the callback.
     */
    @WrapMethod(method = "getDamageAfterArmorAbsorb(Lnet/minecraft/world/damagesource/DamageSource;F)F")
    private float goeticLegacy$transfixArmor(DamageSource source, float amount, Operation<Float> original) {
        return TransfixScrollEffects.defense((LivingEntity) (Object) this, source, amount, (componentSource, componentAmount) ->
                original.call(componentSource, componentAmount));
    }

    /**
     * Mirrors the armor wrapper, but the callback runs the magic (enchantment and resistance)
     * absorption step.
     */
    @WrapMethod(method = "getDamageAfterMagicAbsorb(Lnet/minecraft/world/damagesource/DamageSource;F)F")
    private float goeticLegacy$transfixMagic(DamageSource source, float amount, Operation<Float> original) {
        return TransfixScrollEffects.defense((LivingEntity) (Object) this, source, amount, (componentSource, componentAmount) ->
                original.call(componentSource, componentAmount));
    }
}
