/*
 * Each server tick for a player, looks for the first active HERESIARCH soul and applies two
 * periodic effects. When the player's health is below the configured thresholds, two effects are
 * given to the player. Nearby servants attributed to that player are given RAMPAGE. With
 * correction on, the rampage is applied more often and for shorter spells.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** Low-health owner support and servant rampage for active Heresiarch souls. */
public final class LanternSoulHeresiarchEffects {
    private LanternSoulHeresiarchEffects() {}

    public static void tick(ServerPlayer player) {
        // Requires the player lookup by m_20148_ to return this same instance.
        if (!player.f_8924_.m_18695_() || !player.m_6084_() || player.m_5833_()
                || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player) return;
        var soul = LanternSoulCarrierPolicy.active(player).stream()
                .filter(value -> value.kind() == LanternSoulKind.HERESIARCH).findFirst().orElse(null);
        if (soul == null) return;
        // A kind with no correction key is always treated as uncorrected.
        boolean corrected = soul.kind().correction() != null
                && soul.context().correctionEnabled(soul.kind().correction());
        if (player.f_19797_ % 20 == 0) {
            float health = player.m_21223_();
            float maximum = player.m_21233_();
            var threshold = Config.read(Config.LANTERN_SOULS.heresiarchLowHealthThreshold);
            if (Float.isFinite(health) && Float.isFinite(maximum) && health > 0.0F && maximum > 0.0F
                    && health < maximum * threshold.floatValue()) {
                // Example with maximum 20, threshold 0.5 and critical 0.25: health 8 is under 10
                // and gives amplifier 1, while health 4 is also under 5 and gives amplifier 2.
                int amplifier = health < maximum * Config.read(
                        Config.LANTERN_SOULS.heresiarchCriticalHealthThreshold).floatValue() ? 2 : 1;
                // The 40-tick duration is longer than the 20-tick interval, so the effects carry
                // over between checks while health stays low.
                supply(player, MobEffects.f_19598_, 40, amplifier, player);
                supply(player, MobEffects.f_19596_, 40, amplifier, player);
            }
        }
        // The rampage period is 20 ticks when corrected and 100 otherwise; the durations of 40 and
        // 120 both outlast their period.
        if (player.f_19797_ % (corrected ? 20 : 100) != 0) return;
        // The box query is narrowed by comparing m_20280_ against the radius squared, which keeps
        // targets within the radius and drops the box's corners.
        for (var servant : player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(
                Config.read(Config.LANTERN_SOULS.heresiarchRageRadius)), target -> target.m_6084_()
                && target instanceof IServant && player.m_20280_(target) <= Math.pow(
                Config.read(Config.LANTERN_SOULS.heresiarchRageRadius), 2))) {
            var owner = ServantAttackAttribution.of(servant);
            if (owner == null || owner.owner() != player) continue;
            supply(servant, GoetyEffects.RAMPAGE.get(), corrected ? 40 : 120,
                    Config.read(Config.LANTERN_SOULS.heresiarchRageAmplifier), player);
        }
    }

    /**
     * Used by both effect paths; the player is passed as the second argument to m_147207_.
     */
    static void supply(
            LivingEntity target, MobEffect effect,
            int ticks, int amplifier, ServerPlayer source
    ) {
        // Not ambient, no particles, icon shown.
        target.m_147207_(new MobEffectInstance(effect, ticks, amplifier, false, false, true), source);
    }
}
