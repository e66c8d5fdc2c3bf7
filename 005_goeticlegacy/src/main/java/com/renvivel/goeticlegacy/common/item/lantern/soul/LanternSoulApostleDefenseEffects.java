/*
 * Wraps a server player's hurt and damage-application calls so that, while a correction-enabled
 * apostle soul is carried, incoming damage is pre-scaled, capped and followed by a countdown of
 * invulnerability frames. hurt records the call in a thread-local context, and
 * LanternSoulApostleEffects.hurt reads it through netherHandled so the scaling is not applied
 * twice. actuallyHurt caps the amount and starts the frames in the player's persistent data.
 * startTick must run once per tick to count them down.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.config.AttributesConfig;
import com.Polarice3.Goety.config.MobsConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;

public final class LanternSoulApostleDefenseEffects {
    /**
     * Persistent-data key holding the remaining frame count; the key is absent whenever no frames
     * remain.
     */
    private static final String FRAMES = "goeticlegacy:apostle_soul_damage_frames";
    // Hurt call in progress on this thread, so the hurt event can tell whether the nether scaling was already applied.
    private static final ThreadLocal<HurtContext> CURRENT_HURT = new ThreadLocal<>();

    private LanternSoulApostleDefenseEffects() {}

    @FunctionalInterface
    public interface HurtCall { boolean call(float amount); }

    @FunctionalInterface
    public interface DamageCall { void call(float amount); }

    /**
     * Calls original exactly once, unless frames are active for a corrected player, in which case
     * the hit is refused with false.
     */
    public static boolean hurt(ServerPlayer player, DamageSource source, float amount, HurtCall original) {
        boolean corrected = corrected(player);
        if (corrected && player.getPersistentData().m_128451_(FRAMES) > 0) return false;
        // The previous context is kept so that a nested hurt call inside original cannot erase the
        // outer one.
        HurtContext parent = CURRENT_HURT.get();
        CURRENT_HURT.set(new HurtContext(player, source, corrected));
        try {
            // The flag stored in the context is this same corrected value, so the hurt event skips
            // its own scaling only when it was done here.
            float corrected_amount = corrected
                ? LanternSoulApostleEffects.incomingDamage(player, source, amount)
                : amount;
            return original.call(corrected_amount);
        } finally {
            if (parent == null) CURRENT_HURT.remove(); else CURRENT_HURT.set(parent);
        }
    }

    public static boolean netherHandled(ServerPlayer player, DamageSource source) {
        HurtContext context = CURRENT_HURT.get();
        return context != null && context.netherHandled() && context.player() == player
            && context.source() == source;
    }

    /**
     * Non-finite amounts and uncorrected players pass straight through. During frames the damage
     * is dropped entirely, otherwise it is capped unless the source carries the exempt tag; a cap
     * of 50 turns 80 into 50.
     */
    public static void actuallyHurt(ServerPlayer player, DamageSource source, float amount, DamageCall original) {
        if (!Float.isFinite(amount) || !corrected(player)) { original.call(amount); return; }
        if (player.getPersistentData().m_128451_(FRAMES) > 0) return;
        float bounded = source.m_269533_(DamageTypeTags.f_268738_)
            ? amount
            : Math.min(amount, AttributesConfig.ApostleDamageCap.get().floatValue());
        original.call(bounded);
        // Damage from an attacker grants boss-style invulnerability frames.
        if (source.m_7639_() != null) {
            int frames = MobsConfig.BossInvulnerabilityTime.get();
            // With frames set to 20, startTick lowers the count each tick and removes the key on
            // the twentieth.
            if (frames > 0) player.getPersistentData().m_128405_(FRAMES, frames);
        }
    }

    public static void startTick(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(FRAMES)) return;
        int frames = data.m_128451_(FRAMES);
        if (frames <= 1) data.m_128473_(FRAMES); else data.m_128405_(FRAMES, frames - 1);
    }

    /**
     * Unlike eligible, this also requires the soul's correction to be enabled.
     */
    private static boolean corrected(ServerPlayer player) {
        return player.f_8924_.m_18695_()
            && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
            && LanternSoulCarrierPolicy.active(player).stream().anyMatch(soul ->
                soul.kind() == LanternSoulKind.APOSTLE
                    && soul.context().correctionEnabled(LanternSoulKind.APOSTLE.correction()));
    }

    private record HurtContext(ServerPlayer player, DamageSource source, boolean netherHandled) {}
}
