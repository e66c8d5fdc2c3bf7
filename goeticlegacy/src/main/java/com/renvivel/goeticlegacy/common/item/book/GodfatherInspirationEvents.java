/*
 * Scales damage taken on the server by the hurt entity's Inspiration effect level. Zero damage,
 * dismissal damage and damage in one tag are skipped. Illager servants covered by the inspiration
 * service take at most the level-1 multiplier.
 */
package com.renvivel.goeticlegacy.common.item.book;

import com.Polarice3.Goety.common.entities.ally.illager.AbstractIllagerServant;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.effects.InspirationEffect;
import com.renvivel.goeticlegacy.registries.ModEffects;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public final class GodfatherInspirationEvents {
    private GodfatherInspirationEvents() {}

    @SubscribeEvent
    public static void hurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().f_46443_ || event.getAmount() <= 0.0F
                || event.getSource().m_276093_(ModDamageSource.DISMISSED)
                || event.getSource().m_269533_(DamageTypeTags.f_268437_)) return;
        MobEffectInstance effect = event.getEntity().m_21124_(ModEffects.INSPIRATION.get());
        // Without the effect the multiplier is 1, leaving the damage unchanged unless the servant
        // cap applies.
        float multiplier = effect == null ? 1.0F :
                InspirationEffect
                        .damageMultiplier(effect.m_19564_());
        if (event.getEntity() instanceof AbstractIllagerServant servant
                && GodfatherInspirationService.applies(servant)) {
            // The smaller of the effect's own multiplier and the level-1 multiplier wins, so the
            // service can only lower the value.
            multiplier = Math.min(multiplier,
                    InspirationEffect
                            .damageMultiplier(1));
        }
        event.setAmount(event.getAmount() * multiplier);
    }
}
