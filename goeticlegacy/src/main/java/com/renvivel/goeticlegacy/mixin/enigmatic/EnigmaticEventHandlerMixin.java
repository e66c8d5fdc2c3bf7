package com.renvivel.goeticlegacy.mixin.enigmatic;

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
 * Resolves a servant attacker to its cursed owner in EnigmaticLegacy's
 * {@code onLivingDrops}, so kills by a cursed player's servants count as the
 * player's own.
 */
@Pseudo
@Mixin(targets = "com.aizistral.enigmaticlegacy.handlers.EnigmaticEventHandler", remap = false)
public class EnigmaticEventHandlerMixin {

    /// Optional injection: if the `getEntity` call is not found, the handler is skipped.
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
    private Entity goeticLegacy$resolveServantAttackerForEL(Entity original) {
        // A null attacker fails this instanceof test and passes through unchanged, as does any
        // entity that is not a servant.
        if (original instanceof IServant servant) {
            Player owner = GoetyServantHelper.getOwnerPlayer(servant);
            // A servant with no owning player, or whose owner is not cursed, stays the attacker,
            // so the kill is not credited to the player.
            if (owner != null && EnigmaticLegacyHelper.isCursed(owner)) {
                return owner;
            }
        }
        return original;
    }
}
