/*
 * Keeps the MobEffects.f_19615_ effect off any player with an active WITHER soul from
 * LanternSoulCarrierPolicy. applicable blocks the effect when it would be applied, and startTick
 * removes any instance already on the player.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

public final class LanternSoulWitherEffects {
    private LanternSoulWitherEffects(){}

    public static void applicable(MobEffectEvent.Applicable event){
        if (event.getEffectInstance().m_19544_() == MobEffects.f_19615_
                && event.getEntity() instanceof ServerPlayer player
                && eligible(player)){
            // DENY stops this effect from being applied here.
            event.setResult(Event.Result.DENY);
        }
    }

    public static void startTick(ServerPlayer player){
        if (player.m_21023_(MobEffects.f_19615_) && eligible(player)){
            // Removes an instance that was present before the soul became active.
            player.m_21195_(MobEffects.f_19615_);
        }
    }

    private static boolean eligible(ServerPlayer player){
        return LanternSoulCarrierPolicy.active(player).stream()
                .anyMatch(soul -> soul.kind() == LanternSoulKind.WITHER);
    }
}
