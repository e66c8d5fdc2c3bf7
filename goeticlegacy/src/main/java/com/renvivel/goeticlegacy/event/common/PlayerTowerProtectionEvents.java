/*
 * Scales the damage a ServerPlayer takes while a PrefabJobRuntime is active and its arcane towers
 * belong to the player's m_284548_().m_7654_(), multiplying the amount by the towers' per-player
 * damageMultiplier for that damage source. Other entities and unrelated players are left
 * unchanged. LOWEST priority makes it apply after higher-priority handlers have set the amount.
 */
package com.renvivel.goeticlegacy.event.common;

import com.renvivel.goeticlegacy.common.prefab.job.PrefabJobRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerTowerProtectionEvents {
    private PlayerTowerProtectionEvents() {
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PrefabJobRuntime runtime = PrefabJobRuntime.active();
        if (runtime == null || !runtime.arcaneTowers().belongsTo(player.m_284548_().m_7654_())) {
            return;
        }
        event.setAmount(event.getAmount() * runtime.arcaneTowers().players().damageMultiplier(player, event.getSource()));
    }
}
