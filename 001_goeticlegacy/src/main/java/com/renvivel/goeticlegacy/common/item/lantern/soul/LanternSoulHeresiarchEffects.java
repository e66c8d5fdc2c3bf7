/*
 * Applies the Heresiarch soul's recurring server effects for a player. The player gets two effects
 * that grow stronger as health falls, and nearby servants the player owns get RAMPAGE. tick exits
 * early unless the player passes the liveness and identity checks and carries an active HERESIARCH
 * soul. An enabled correction shortens both the servant sweep period and the RAMPAGE duration.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.api.entities.ally.IServant;
import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.common.servant.effect.ServantAttackAttribution;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/** Server tick effects granted by an active Heresiarch soul. */
public final class LanternSoulHeresiarchEffects {
    private LanternSoulHeresiarchEffects() {}

    public static void tick(ServerPlayer player) {
        // The last check rejects any player object other than the one the m_20148_ lookup returns.
        if (!player.f_8924_.m_18695_() || !player.m_6084_() || player.m_5833_()
            || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player) return;
        LanternSoulCarrierPolicy.ActiveSoul soul = LanternSoulCarrierPolicy.active(player).stream()
            .filter(found -> found.kind() == LanternSoulKind.HERESIARCH).findFirst().orElse(null);
        if (soul == null) return;
        // A kind with no correction id counts as uncorrected.
        boolean correction = soul.kind().correction() != null
            && soul.context().correctionEnabled(soul.kind().correction());

        if (player.f_19797_ % 20 == 0) {
            float health = player.m_21223_();
            float max = player.m_21233_();
            if (!Float.isFinite(health) || !Float.isFinite(max) || health <= 0.0f || max <= 0.0f) {
                // Non-finite or non-positive health values are ignored.
            } else if (health < max * 0.5f) {
                // With max 20, health 5 is under 6 and gets amplifier 2. Health 8 is under 10 but
                // not under 6, so it gets 1. Health 10 or more gets nothing.
                int amplifier = health < max * 0.3f ? 2 : 1;
                supply(player, MobEffects.f_19598_, 40, amplifier, player);
                supply(player, MobEffects.f_19596_, 40, amplifier, player);
            }
        }

        // Each duration outlasts its period, 40 over 20 when corrected and 120 over 100 otherwise.
        // So a renewal lands before the previous RAMPAGE ends if tick runs on every count.
        if (player.f_19797_ % (correction ? 20 : 100) != 0) return;
        // The box grown by 24 on each side is cut down to a 24-block sphere by the squared
        // distance test.
        List<LivingEntity> servants = player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(24.0),
            target -> target.m_6084_() && target instanceof IServant && player.m_20280_(target) <= 24.0 * 24.0);
        for (LivingEntity servant : servants) {
            ServantAttackAttribution attribution = ServantAttackAttribution.of(servant);
            // Only servants whose attribution owner is this exact player object get RAMPAGE.
            if (attribution == null || attribution.owner() != player) continue;
            supply(servant, GoetyEffects.RAMPAGE.get(), correction ? 40 : 120, 4, player);
        }
    }

    /**
     * The last three constructor flags are false, false, true, and the player is passed as the
     * effect's source.
     */
    static void supply(LivingEntity target, MobEffect effect, int duration, int amplifier, ServerPlayer source) {
        target.m_147207_(new MobEffectInstance(effect, duration, amplifier, false, false, true), source);
    }
}
