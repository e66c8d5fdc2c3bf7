/*
 * Wraps actuallyHurt on LivingEntity and on Player, which declares its own actuallyHurt, so
 * GodfatherSpeechService.damaged is called when a hit lowers health or absorption of an observed
 * entity. The values of m_21223_ and m_6103_ are read before the original call and compared after
 * it.
 */
package com.renvivel.goeticlegacy.mixin.damage;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.renvivel.goeticlegacy.common.item.book.GodfatherSpeechService;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;

/** Notifies the Godfather speech service when an observed entity loses health or absorption. */
@Mixin({LivingEntity.class, Player.class})
public abstract class GodfatherSpeechDamageMixin {
    @WrapMethod(method = "actuallyHurt(Lnet/minecraft/world/damagesource/DamageSource;F)V")
    private void goeticLegacy$speechAppliedDamage(
        DamageSource source,
        float amount,
        Operation<Void> original
    ) {
        LivingEntity entity = (LivingEntity) (Object) this;
        // Unobserved entities take the plain call with no extra reads.
        if (!GodfatherSpeechService.observesDamage(entity)) {
            original.call(source, amount);
            return;
        }

        float health = entity.m_21223_();
        float absorption = entity.m_6103_();
        try {
            original.call(source, amount);
        } finally {
            // Being in finally, the check still notifies when the original throws after lowering a
            // value. Example: health 20 before and 14 after calls damaged; unchanged health and
            // absorption do not.
            if (entity.m_21223_() < health || entity.m_6103_() < absorption) {
                GodfatherSpeechService.damaged(entity);
            }
        }
    }
}
