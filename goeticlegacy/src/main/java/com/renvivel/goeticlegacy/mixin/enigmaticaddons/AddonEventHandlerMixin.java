/*
 * Edits the attacker entity that EnigmaticAddons' onLivingDrops reads from DamageSource.getEntity.
 * When the attacker is a servant whose owning player is cursed, the handler returns that player
 * instead.
 */
package com.renvivel.goeticlegacy.mixin.enigmaticaddons;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.renvivel.goeticlegacy.utils.enigmaticlegacy.EnigmaticLegacyHelper;
import com.renvivel.goeticlegacy.utils.goety.GoetyServantHelper;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Same treatment as
 * {@link com.renvivel.goeticlegacy.mixin.enigmatic.EnigmaticEventHandlerMixin}
 * for EnigmaticAddons' {@code onLivingDrops}.
 */
@Pseudo
@Mixin(targets = "auviotre.enigmatic.addon.handlers.AddonEventHandler", remap = false)
public class AddonEventHandlerMixin {

    /**
     * With require = 0, the handler is quietly left out when no matching getEntity call is found.
     * Only the call target is remapped, because getEntity is a vanilla method and onLivingDrops is
     * not.
     */
    @ModifyExpressionValue(
        method = "onLivingDrops(Lnet/minecraftforge/event/entity/living/LivingDropsEvent;)V",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/damagesource/DamageSource;getEntity()Lnet/minecraft/world/entity/Entity;",
            remap = true
        ),
        require = 0,
        remap = false
    )
    private Entity goeticLegacy$resolveServantAttackerForEA(Entity original) {
        // A null original fails this test, so null reaches the handler's caller unchanged.
        if (original instanceof IServant servant) {
            Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            // Both conditions must hold. An owner that is missing or not cursed leaves the servant
            // as the attacker.
            if (owner != null && EnigmaticLegacyHelper.isCursed(owner)) {
                return owner;
            }
        }
        return original;
    }
}
