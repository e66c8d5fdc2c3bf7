/*
 * Scales the final damage dealt by a player using a per-player bonus. Other code sets or clears
 * that bonus through the two static methods. The damage hook reads the map, builds a multiplier of
 * 1 plus the bonus, clamps it, and rewrites the event amount. Logging out removes the player's
 * entry.
 */
package com.renvivel.goeticlegacy.event.attribute;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "goeticlegacy")
public class FinalDamageHandler {

    /**
     * The WeakHashMap drops an entry once its Player object is no longer referenced. The logout
     * handler also removes it explicitly.
     */
    private static final Map<Player, Double> NIGHT_CUBE_BONUS = new WeakHashMap<>();

    public static void setNightCubeBonus(Player player, double bonus) {
        // A later call replaces the earlier bonus; bonuses are not added together.
        NIGHT_CUBE_BONUS.put(player, bonus);
    }

    public static void clearNightCubeBonus(Player player) {
        NIGHT_CUBE_BONUS.remove(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        clearNightCubeBonus(event.getEntity());
    }

    /**
     * HIGH priority runs this before listeners at NORMAL and lower, so they see the already scaled
     * amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        if (target.m_9236_().f_46443_) return;
        if (source == null) return;

        // Only damage whose source entity is a Player is scaled. Damage from other entities, or
        // with no source entity, passes through unchanged.
        Entity attackerEntity = source.m_7639_();

        if (!(attackerEntity instanceof Player attacker)) {
            return;
        }

        // Worked example: a bonus of 0.5 gives 1.5, so 10 damage becomes 15. A bonus of -2 clamps
        // to 0, which cancels the damage. The upper clamp stops at 255.
        double multiplier = Math.max(0.0, Math.min(255.0, 1.0 + NIGHT_CUBE_BONUS.getOrDefault(attacker, 0.0)));

        // When no bonus is stored, the multiplier is exactly 1.0, so the amount is left untouched.
        if (multiplier == 1.0) {
            return;
        }

        float damage = event.getAmount();
        event.setAmount((float) (damage * multiplier));
    }
}
