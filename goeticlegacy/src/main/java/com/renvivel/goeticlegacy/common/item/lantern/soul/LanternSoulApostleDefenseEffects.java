/*
 * Applies apostle-soul defenses to a server player through hurt and actuallyHurt, which wrap the
 * original damage calls passed in as callbacks. Both act only when corrected holds. hurt rejects
 * damage while a frames counter in the player's persistent data is above zero; otherwise it scales
 * the amount through LanternSoulApostleEffects.incomingDamage. actuallyHurt caps the amount and
 * restarts the counter, and startTick counts it down. While a corrected hurt runs, a thread-local
 * context lets netherHandled recognise the same hit further down the call.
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
     * Key of an int counter in the player's persistent data; any value above zero blocks corrected
     * damage.
     */
    private static final String FRAMES = "goeticlegacy:apostle_soul_damage_frames";
    /**
     * Holds the context of the corrected hurt call in progress on this thread; enterHurt and
     * exitHurt save and restore it around nested calls.
     */
    private static final ThreadLocal<HurtContext> CURRENT_HURT = new ThreadLocal<>();
    /**
     * Sentinel that enterHurt returns when it changed nothing, so that exitHurt leaves the
     * thread-local alone.
     */
    private static final Object UNCHANGED = new Object();

    private LanternSoulApostleDefenseEffects() {
    }

    public static boolean isCorrected(ServerPlayer player) {
        return corrected(player);
    }

    public static boolean isBlockedByFrames(ServerPlayer player) {
        return player.getPersistentData().m_128451_(FRAMES) > 0;
    }

    /**
     * Returns the token exitHurt needs: UNCHANGED when the call is uncorrected and has no outer
     * context, otherwise the outer context, which may be null. An uncorrected call clears an outer
     * context, so netherHandled cannot match it inside.
     */
    public static Object enterHurt(ServerPlayer player, DamageSource source, boolean corrected) {
        HurtContext parent = CURRENT_HURT.get();
        if (!corrected) {
            if (parent == null) {
                return UNCHANGED;
            }
            CURRENT_HURT.remove();
            return parent;
        }
        CURRENT_HURT.set(new HurtContext(player, source, true));
        return parent;
    }

    public static void exitHurt(Object previous) {
        if (previous == UNCHANGED) {
            return;
        }
        if (previous == null) {
            CURRENT_HURT.remove();
        } else {
            CURRENT_HURT.set((HurtContext) previous);
        }
    }

    public static float adjustHurtAmount(ServerPlayer player, DamageSource source, float amount, boolean corrected) {
        return corrected ? LanternSoulApostleEffects.incomingDamage(player, source, amount) : amount;
    }

    /**
     * Sources in the checked damage type tag pass uncapped; any other amount is cut to
     * ApostleDamageCap, e.g. 50 with a cap of 20 gives 20.
     */
    public static float capActuallyHurt(DamageSource source, float amount) {
        return source.m_269533_(DamageTypeTags.f_268738_) ? amount
            : Math.min(amount, AttributesConfig.ApostleDamageCap.get().floatValue());
    }

    /**
     * Only sources with a non-null entity restart the counter; a configured time of zero or less
     * leaves it untouched.
     */
    public static void afterActuallyHurt(ServerPlayer player, DamageSource source) {
        if (source.m_7639_() != null) {
            int ticks = MobsConfig.BossInvulnerabilityTime.get();
            if (ticks > 0) {
                player.getPersistentData().m_128405_(FRAMES, ticks);
            }
        }
    }

    public static boolean hurt(ServerPlayer player, DamageSource source, float amount, HurtCall original) {
        boolean corrected = corrected(player);
        // A blocked corrected hit returns false without calling the original, so no context is
        // ever set for it.
        if (corrected && isBlockedByFrames(player)) {
            return false;
        }
        Object previous = enterHurt(player, source, corrected);
        try {
            return original.call(adjustHurtAmount(player, source, amount, corrected));
        } finally {
            // Runs in finally so the outer context is restored even when the original call throws.
            exitHurt(previous);
        }
    }

    public static boolean netherHandled(ServerPlayer player, DamageSource source) {
        HurtContext current = CURRENT_HURT.get();
        return current != null && current.netherHandled() && current.player() == player && current.source() == source;
    }

    public static void actuallyHurt(ServerPlayer player, DamageSource source, float amount, DamageCall original) {
        // Non-finite amounts go to the original unchanged for every player, skipping both the cap
        // and the frames.
        if (!Float.isFinite(amount) || !corrected(player)) {
            original.call(amount);
            return;
        }
        if (isBlockedByFrames(player)) {
            return;
        }
        original.call(capActuallyHurt(source, amount));
        afterActuallyHurt(player, source);
    }

    public static void startTick(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(FRAMES)) {
            return;
        }
        int frames = data.m_128451_(FRAMES);
        // A counter of 3 goes 3, 2, 1 over successive ticks and the key is removed on the third,
        // ending the block.
        if (frames <= 1) {
            data.m_128473_(FRAMES);
        } else {
            data.m_128405_(FRAMES, frames - 1);
        }
    }

    private static boolean corrected(ServerPlayer player) {
        // True only when the server check passes, the player list maps this player's UUID back to
        // this same instance, and some active soul is an APOSTLE with its correction enabled.
        return player.f_8924_.m_18695_()
            && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
            && LanternSoulCarrierPolicy.active(player).stream().anyMatch(soul -> soul.kind() == LanternSoulKind.APOSTLE
                && soul.context().correctionEnabled(LanternSoulKind.APOSTLE.correction()));
    }

    @FunctionalInterface
    public interface DamageCall {
        void call(float amount);
    }

    @FunctionalInterface
    public interface HurtCall {
        boolean call(float amount);
    }

    private record HurtContext(ServerPlayer player, DamageSource source, boolean netherHandled) {
    }
}
