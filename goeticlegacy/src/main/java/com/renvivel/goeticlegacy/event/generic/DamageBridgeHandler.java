/*
 * Records the last attacker of each entity that is hurt, in a static map keyed by the victim's
 * m_20148_ that other code reads. The attacker comes from the source's m_7639_, falling back to
 * m_7640_, and for a Projectile to its m_19749_; a later hit replaces the earlier entry.
 */
package com.renvivel.goeticlegacy.event.generic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tracks the last attacker of each entity that gets hurt.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DamageBridgeHandler
{
    // Stores <VictimUUID, AttackerUUID>
    public static final Map<UUID, UUID> LAST_ATTACKER = new HashMap<>();

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event)
    {
        LivingEntity victim = event.getEntity();
        net.minecraft.world.entity.Entity attacker = event.getSource().m_7639_();

        if (attacker == null)
        {
            net.minecraft.world.entity.Entity direct = event.getSource().m_7640_();
            if (direct instanceof net.minecraft.world.entity.projectile.Projectile proj)
            {
                attacker = proj.m_19749_();
            }
            else
            {
                attacker = direct;
            }
        }

        // When none of these yields an entity, the map is left unchanged, so the victim's previous
        // attacker stays recorded.
        if (attacker != null)
        {
            LAST_ATTACKER.put(victim.m_20148_(), attacker.m_20148_());
        }
    }
}
