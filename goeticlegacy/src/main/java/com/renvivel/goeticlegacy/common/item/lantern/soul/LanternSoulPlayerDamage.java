/*
 * Decides whether a damage event may trigger lantern soul effects for the player behind it. player
 * resolves the causing ServerPlayer only when it passes validity checks, is the registered
 * instance in the target's level, and canTrigger passes. canTrigger rejects follow-up damage,
 * derived storm hits, direct entities marked for wither reflection, and a fixed list of damage
 * types. withoutProcs raises a per-thread depth counter so damage dealt inside its action cannot
 * trigger further procs.
 */
package com.renvivel.goeticlegacy.common.item.lantern.soul;

import com.Polarice3.Goety.utils.ModDamageSource;
import com.renvivel.goeticlegacy.common.axis.AxisBurrowingConstructs;
import com.renvivel.goeticlegacy.common.damage.HolyArmorDotDamageSource;
import com.renvivel.goeticlegacy.common.damage.ModDamageTypes;
import com.renvivel.goeticlegacy.common.nightcube.util.NightCubeSummonUtil;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class LanternSoulPlayerDamage {
    /**
     * Null outside withoutProcs, otherwise the current nesting depth; because it is per thread,
     * suppression on one thread does not affect another.
     */
    private static final ThreadLocal<Integer> FOLLOWUP = new ThreadLocal<>();

    private LanternSoulPlayerDamage() {}

    @Nullable
    public static ServerPlayer player(LivingEntity target, DamageSource source) {
        // Sources whose m_7639_ is not a ServerPlayer yield null.
        if (!(source.m_7639_() instanceof ServerPlayer player)) return null;
        if (!player.f_8924_.m_18695_() || !player.m_6084_() || player.m_213877_() || player.m_5833_()
                || player.f_8924_.m_6846_().m_11259_(player.m_20148_()) != player
                || player.m_9236_() != target.m_9236_()
                || !canTrigger(target, source)) return null;
        return player;
    }

    public static boolean canTrigger(LivingEntity target, DamageSource source) {
        Entity direct = source.m_7640_();
        return FOLLOWUP.get() == null
                && NightCubeSummonUtil.canProc(source)
                && !LanternSoulWatcherStorm.derived(source)
                && (direct == null || !direct.getPersistentData().m_128425_(
                "goeticlegacy:lantern_wither_reflect_tick", 4))
                && !source.m_276093_(ModDamageSource.DISMISSED)
                && !source.m_276093_(DamageTypes.f_286979_)
                && !source.m_276093_(DamageTypes.f_268724_)
                && !HolyArmorDotDamageSource.isSettlement(target, source)
                && !source.m_276093_(AxisBurrowingConstructs.damageType())
                && !source.m_276093_(ModDamageTypes.METEOR_PERCENT)
                && !source.m_276093_(ModDamageTypes.GALES_WAKE_TRUE)
                && !source.m_276093_(ModDamageTypes.DIVINE_SPEAR_PIERCING);
    }

    // Runs the action with procs suppressed; nested calls restore the outer depth.
    public static void withoutProcs(Runnable action) {
        Integer previous = FOLLOWUP.get();
        FOLLOWUP.set(previous == null ? 1 : previous + 1);
        try {
            action.run();
        } finally {
            if (previous == null) {
                // Removing the value rather than storing 0 matters, because canTrigger tests for
                // null.
                FOLLOWUP.remove();
            } else {
                FOLLOWUP.set(previous);
            }
        }
    }
}
