package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.registries.ModAttributes;
import com.renvivel.goeticlegacy.utils.ArmorUtils;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Shortens the target's hurt invulnerability window when a player deals magic damage, allowing
 * faster repeated hits.
 */
@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class MagicInvulHandler {

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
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

        // Get player's magic invulnerability reduction attribute
        double reduce = attacker.m_21133_(ModAttributes.MAGIC_INVUL_REDUCTION.get());
        // Fractional values are truncated below, so anything under 1 has no effect.
        if (reduce <= 0) return; // 0 means no reduction

        // Convert to integer ticks (rounded down)
        int reduceTicks = (int) reduce;

        // Get current invulnerability time
        int current = target.f_19802_;

        // Calculate new invulnerability time (ensure it doesn't go below 0)
        int newInvul = Math.max(0, current - reduceTicks);

        // Apply reduction
        target.f_19802_ = newInvul;
        // The second timer is kept no higher than the first. Example: 20 ticks with reduction 8
        // gives 12; reduction 25 gives 0.
        target.f_20916_ = Math.min(target.f_20916_, newInvul);
    }
}
