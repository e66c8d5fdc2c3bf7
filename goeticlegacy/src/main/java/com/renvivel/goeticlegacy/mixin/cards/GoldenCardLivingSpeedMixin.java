/*
 * Lets players for whom GoldenCardRules.isDreamSlowImmune holds ignore negative modifiers on the
 * f_22279_ attribute, by raising the value getAttributeValue returns. Every other attribute,
 * entity and player gets the original value.
 */
package com.renvivel.goeticlegacy.mixin.cards;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.renvivel.goeticlegacy.common.cards.GoldenCardRules;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LivingEntity.class)
public abstract class GoldenCardLivingSpeedMixin {

    @ModifyReturnValue(
        method = "getAttributeValue(Lnet/minecraft/world/entity/ai/attributes/Attribute;)D",
        at = @At("RETURN")
    )
    private double goeticlegacy$dreamIgnoreNegativeSpeedModifiers(
        double original,
        Attribute attribute
    ) {
        if (
            attribute == Attributes.f_22279_
                && (Object) this instanceof Player player
                && GoldenCardRules.isDreamSlowImmune(player)
        ) {
            AttributeInstance instance = ((LivingEntity) (Object) this).m_21051_(Attributes.f_22279_);
            if (instance != null) {
                // Math.max means the result can only rise: with an original of 0.05 and a
                // recomputed 0.1, the caller gets 0.1. A recomputed value below the original
                // leaves the original in place.
                return Math.max(original, GoldenCardRules.computeSpeedIgnoringNegativeModifiers(instance));
            }
        }
        return original;
    }
}
