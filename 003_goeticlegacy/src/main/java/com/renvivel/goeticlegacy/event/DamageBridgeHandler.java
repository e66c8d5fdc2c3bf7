/*
 * Keeps, for each victim UUID, the UUID of whoever most recently hurt it. Each LivingHurtEvent
 * overwrites the victim's entry, and entries are only ever added here, never removed.
 */
package com.renvivel.goeticlegacy.event;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DamageBridgeHandler {
    public static final Map<UUID, UUID> LAST_ATTACKER = new HashMap<>();

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        Entity attacker = event.getSource().m_7639_();

        // Falls back to the m_7640_ entity when m_7639_ is null, and swaps a projectile for its
        // m_19749_ result. If that result is null, nothing is stored.
        if (attacker == null) {
            attacker = event.getSource().m_7640_();
            if (attacker instanceof Projectile p) {
                attacker = p.m_19749_();
            }
        }

        if (attacker != null) {
            LAST_ATTACKER.put(victim.m_20148_(), attacker.m_20148_());
        }
    }
}
