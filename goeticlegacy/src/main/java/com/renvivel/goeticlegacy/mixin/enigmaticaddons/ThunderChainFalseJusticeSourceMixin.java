/*
 * Passes each DamageSource built by SuperAddonHandler.damageSource, together with that call's four
 * arguments, through ThunderChainSourceScope.preserve. Whatever preserve returns becomes the
 * result.
 */
package com.renvivel.goeticlegacy.mixin.enigmaticaddons;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.renvivel.goeticlegacy.common.damage.ThunderChainSourceScope;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "auviotre.enigmatic.addon.handlers.SuperAddonHandler", remap = false)
public abstract class ThunderChainFalseJusticeSourceMixin {
    /**
     * require = 1 and allow = 1 demand exactly one match for this four-argument signature. The
     * handler is static because the target method is static.
     */
    @ModifyReturnValue(
        method = "damageSource(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/resources/ResourceKey;Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/entity/Entity;)Lnet/minecraft/world/damagesource/DamageSource;",
        at = @At("RETURN"),
        remap = false,
        require = 1,
        allow = 1
    )
    private static DamageSource goeticLegacy$preserveChain(
        DamageSource result,
        Entity target,
        ResourceKey<DamageType> type,
        Entity direct,
        Entity causing
    ) {
        // The arguments arrive in the target's order: target, type, direct, causing. The returned
        // source replaces the method's own return value.
        return ThunderChainSourceScope.preserve(result, target, type, direct, causing);
    }
}
