/*
 * Scales damage dealt by a Player attacker in a HIGH-priority LivingDamageEvent handler. The
 * factor is 1 plus the attacker's night-cube bonus, clamped to [0, 255], times the multipliers
 * from GolemScrollEffects and IllagerTrainingEffects. Callers set and clear the bonus per player,
 * and logout removes it. Thunder-chain, axis-burrow and non-player damage is left unchanged.
 */
package com.renvivel.goeticlegacy.event.attribute;

import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.item.curios.scroll.GolemScrollEffects;
import com.renvivel.goeticlegacy.common.item.curios.scroll.illager.IllagerTrainingEffects;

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
     * Weak keys let an entry drop once its Player object is no longer referenced elsewhere; the
     * logout handler also removes it explicitly.
     */
    private static final Map<Player, Double> NIGHT_CUBE_BONUS = new WeakHashMap<>();

    /**
     * Sets the night-cube damage bonus for the player.
     */
    public static void setNightCubeBonus(Player player, double bonus) {
        // Replaces any earlier bonus, which is added to a base of 1.0; for example, 0.5 gives a
        // x1.5 factor before the scroll multipliers.
        NIGHT_CUBE_BONUS.put(player, bonus);
    }

    /**
     * Removes the night-cube damage bonus for the player.
     */
    public static void clearNightCubeBonus(Player player) {
        NIGHT_CUBE_BONUS.remove(player);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        NIGHT_CUBE_BONUS.remove(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // This check runs before the side and null checks.
        if (ChainDamageSource.isThunderChain(source)) {
            return;
        }

        if (target.m_9236_().f_46443_) {
            return;
        }

        if (source == null) {
            return;
        }

        // Axis burrow damage is exempt from the night-cube bonus and the
        // player damage multipliers, so bypass this handler entirely
        if (source.m_276093_(AxisBurrowingConstructs.damageType())) {
            return;
        }

        // Only damage whose m_7639_ entity is a Player is scaled.
        Entity attackerEntity = source.m_7639_();
        if (!(attackerEntity instanceof Player attacker)) {
            return;
        }

        // Night-cube bonus, clamped to [0, 255]
        double multiplier = Math.max(0.0, Math.min(255.0, 1.0 + NIGHT_CUBE_BONUS.getOrDefault(attacker, 0.0)));

        multiplier *= GolemScrollEffects.playerDamageMultiplier(attacker, source);

        multiplier *= IllagerTrainingEffects.playerDamageMultiplier(attacker, source);

        // An exact 1.0 product leaves the amount untouched.
        if (multiplier == 1.0) {
            return;
        }

        float damage = event.getAmount();
        event.setAmount((float) (damage * multiplier));
    }
}
