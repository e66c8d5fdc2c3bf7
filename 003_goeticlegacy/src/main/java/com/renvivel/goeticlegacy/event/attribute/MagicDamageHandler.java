package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.ArmorUtils;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Multiplies magic damage dealt by a player, after armor, by the magic damage multiplier
 * attribute.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class MagicDamageHandler {

    /**
     * Shares HIGH priority with FinalDamageHandler; both multiply the same amount, so the results
     * stack, e.g. 10 damage with 2.0 and 1.5 becomes 30.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();

        // Skip on client side
        if (target.m_9236_().f_46443_) return;

        // Skip if no source
        if (source == null) return;

        // Check if the attacker is a player
        Entity attackerEntity = source.m_7639_();
        if (!(attackerEntity instanceof Player attacker)) return;

        // Check if the damage is magic type
        if (!ArmorUtils.isMagicDamage(source)) return;

        // Get player's magic damage multiplier attribute
        AttributeInstance inst = attacker.m_21051_(ModAttributes.MAGIC_DAMAGE_MULTIPLIER.get());
        // A null instance means the player lacks the attribute entirely.
        if (inst == null) return;

        double multiplier = inst.m_22135_();
        if (multiplier == 1.0) return; // default value, skip

        // Apply multiplier
        float damage = event.getAmount();
        // Multiplier 0 removes the damage; negatives are not clamped and would give a negative
        // amount.
        event.setAmount((float) (damage * multiplier));
    }
}
