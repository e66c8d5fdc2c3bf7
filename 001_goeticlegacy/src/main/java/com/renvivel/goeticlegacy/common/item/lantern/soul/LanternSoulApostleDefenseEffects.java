/*
 * Caps incoming damage for a player carrying an active apostle soul with its correction enabled,
 * then grants invulnerability frames stored as an int in the player's persistent data.
 * actuallyHurt wraps the real hurt call, which is passed in as DamageCall, and startTick counts
 * the frames down, so both must run for the frames to run out.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.config.AttributesConfig;
import com.Polarice3.Goety.config.MobsConfig;
import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.ChainDamageSource;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.utils.TrueDamageUtils;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

public final class LanternSoulApostleDefenseEffects {
    @FunctionalInterface
    public interface DamageCall { void call(float amount); }
    private static final String FRAMES = "goeticlegacy:apostle_soul_damage_frames";

    private LanternSoulApostleDefenseEffects() {}

    /**
     * Non-finite amounts, excluded sources and players without the corrected soul go to the
     * unchanged call, so they skip both the cap and the frames. Otherwise a hit of 40 with a cap
     * of 25 passes 25 on.
     */
    public static void actuallyHurt(ServerPlayer player, DamageSource source, float amount, DamageCall original) {
        if (!Float.isFinite(amount) || !ordinary(player, source)
                || !corrected(player)) {
            original.call(amount);
            return;
        }
        // Damage is ignored while invulnerability frames remain.
        if (player.getPersistentData().m_128451_(FRAMES) > 0) return;
        original.call(Math.min(amount, ((Double) AttributesConfig.ApostleDamageCap.get()).floatValue()));
        // Frames start only after the capped call and only for sources with an attacking entity.
        // With BossInvulnerabilityTime at 20, the counter is set to 20, and later ordinary hits
        // return early until startTick removes it.
        if (source.m_7639_() != null) {
            int frames = (Integer) MobsConfig.BossInvulnerabilityTime.get();
            if (frames > 0) player.getPersistentData().m_128405_(FRAMES, frames);
        }
    }

    /**
     * Lowers the counter by one on each call and deletes the key instead of storing zero: a stored
     * 3 becomes 2, then 1, and is removed on the third call.
     */
    public static void startTick(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        if (!data.m_128441_(FRAMES)) return;
        int frames = data.m_128451_(FRAMES);
        if (frames <= 1) data.m_128473_(FRAMES);
        else data.m_128405_(FRAMES, frames - 1);
    }

    /**
     * Requires the server thread, this object being the player list's current instance for its
     * UUID, and an active apostle soul whose context has the apostle correction enabled.
     */
    private static boolean corrected(ServerPlayer player) {
        return player.f_8924_.m_18695_()
                && player.f_8924_.m_6846_().m_11259_(player.m_20148_()) == player
                && LanternSoulCarrierPolicy.active(player).stream().anyMatch(soul -> soul.kind()
                == LanternSoulKind.APOSTLE && soul.context().correctionEnabled(
                LanternSoulKind.APOSTLE.correction()));
    }

    private static boolean ordinary(ServerPlayer player, DamageSource source) {
        return !source.m_269533_(DamageTypeTags.f_268738_)
                && !source.m_269533_(DamageTypeTags.f_268437_)
                && !source.m_269533_(DamageTypeTags.f_268630_)
                && !source.m_276093_(ModDamageSource.DISMISSED)
                && !source.m_276093_(DamageTypes.f_286979_)
                && !source.m_276093_(DamageTypes.f_268724_)
                && !TrueDamageUtils.isApplyingTrueDamage(player)
                && !HolyArmorDotDamageSource.isSettlement(player, source)
                && !source.m_276093_(AxisBurrowingConstructs.damageType())
                && !source.m_276093_(ModDamageTypes.METEOR_PERCENT)
                && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE)
                && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING)
                && !ChainDamageSource.isThunderChain(source);
    }
}
