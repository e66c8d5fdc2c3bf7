/*
 * Holds the fixed numbers that tune statue combat: damage multipliers, reach and movement ranges,
 * and tick timings for each attack animation. It also has three helpers that pick or scale values
 * from them. The shield release length depends on the statue role. Archer damage is the skeleton
 * base damage times a fixed factor. Ranged damage is scaled up by the attacker's Goety buff level.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.common.effects.GoetyEffects;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class StatueCombatTuning {
    public static final double SPEARMAN_REFERENCE_DAMAGE_MULTIPLIER = 1.5D;
    public static final double SHIELD_GUARD_REFERENCE_DAMAGE_MULTIPLIER = 1.0D;
    public static final double ARCHER_SKELETON_DAMAGE_MULTIPLIER = 2.5D;
    /**
     * Golem damage is four thirds of the reference damage; for example, a reference of 6.0 gives
     * 8.0.
     */
    public static final double GOLEM_REFERENCE_DAMAGE_MULTIPLIER = 1.3333333333333333D;
    public static final double GOLEM_PHASE_TWO_DAMAGE_MULTIPLIER = 1.3D;

    public static final double SPEARMAN_ATTACK_RANGE = 4.5D;
    public static final double SHIELD_GUARD_ATTACK_RANGE = 3.0D;
    public static final double ARCHER_ATTACK_RANGE = 16.0D;
    public static final double MOVEMENT_SPEED = 0.25D;
    public static final double FOLLOW_RANGE = 32.0D;
    public static final double TASK_TARGET_RANGE = 96.0D;
    public static final double TASK_HARD_RECALL_RANGE = 128.0D;
    public static final int TASK_ATTACKER_MEMORY_TICKS = 100;
    public static final int TASK_TARGET_REFRESH_TICKS = 10;
    public static final int TASK_STALL_TICKS = 100;
    public static final int TASK_RETRY_TICKS = 80;
    public static final int NAVIGATION_RECHECK_TICKS = 10;

    /**
     * The spear thrust lands on tick 8 of its 20-tick action, and the rest of the action is
     * recovery.
     */
    public static final int SPEAR_HIT_TICK = 8;
    public static final int SPEAR_ACTION_TICKS = 20;
    /**
     * The shield bash lands on tick 14 of its 28-tick action.
     */
    public static final int SHIELD_HIT_TICK = 14;
    public static final int SHIELD_ACTION_TICKS = 28;
    public static final int SHIELD_RELEASE_TICKS = 16;
    public static final int SHIELD_GUARD_RELEASE_TICKS = 10;
    public static final int MELEE_COOLDOWN_TICKS = 40;
    public static final int GUARD_TICKS = 40;
    public static final int GUARD_COOLDOWN_TICKS = 100;
    public static final int SHIELD_DISABLE_TICKS = 300;
    public static final int CHARGE_WINDUP_TICKS = 10;
    public static final int CHARGE_TICKS = 30;
    public static final int CHARGE_COOLDOWN_TICKS = 160;
    /**
     * A charge is only worth starting when the target is between 4.5 and 12 blocks away. Closer
     * targets fall inside the spear's 4.5 reach.
     */
    public static final double CHARGE_MIN_RANGE = 4.5D;
    public static final double CHARGE_MAX_RANGE = 12.0D;
    public static final double CHARGE_SPEED = 0.65D;
    public static final double SPEARMAN_CHARGE_HIT_PADDING = 0.85D;
    public static final double SHIELD_CHARGE_HIT_PADDING = 1.25D;
    public static final double CHARGE_HIT_VERTICAL_PADDING = 0.25D;
    public static final int ARCHER_DRAW_TICKS = 20;
    public static final int ARCHER_RELEASE_TICKS = 6;
    public static final int ARCHER_COOLDOWN_TICKS = 40;
    public static final int ARROW_LIFETIME_TICKS = 100;
    /**
     * Saved cooldowns are capped at this value. It equals the longest single timer here, the
     * 300-tick shield disable.
     */
    public static final int MAX_SAVED_COOLDOWN_TICKS = 300;

    public static final int GOLEM_LIGHT_HIT_TICK = 12;
    public static final int GOLEM_LIGHT_ACTION_TICKS = 20;
    public static final int GOLEM_HEAVY_HIT_TICK = 17;
    public static final int GOLEM_HEAVY_ACTION_TICKS = 25;
    /**
     * The spin hits only between ticks 23 and 93 of its 140-tick action. The remaining 47 ticks
     * are wind-down.
     */
    public static final int GOLEM_SPIN_START_TICK = 23;
    public static final int GOLEM_SPIN_END_TICK = 93;
    public static final int GOLEM_SPIN_ACTION_TICKS = 140;
    /**
     * The laser damages only between ticks 70 and 150 of its 170-tick action, pulsing every 5
     * ticks. That gives up to 16 pulses.
     */
    public static final int GOLEM_LASER_ACTIVE_START_TICK = 70;
    public static final int GOLEM_LASER_ACTIVE_END_TICK = 150;
    public static final int GOLEM_LASER_ACTION_TICKS = 170;
    public static final int GOLEM_LIGHT_COOLDOWN_TICKS = 30;
    public static final int GOLEM_HEAVY_COOLDOWN_TICKS = 50;
    public static final int GOLEM_SPIN_COOLDOWN_TICKS = 140;
    public static final int GOLEM_LASER_COOLDOWN_TICKS = 240;
    public static final double GOLEM_HEAVY_CHANCE = 0.15D;
    public static final double GOLEM_SPIN_CHANCE = 0.20D;
    public static final double GOLEM_LASER_CHANCE = 0.02D;
    public static final double GOLEM_HEAVY_DAMAGE_MULTIPLIER = 1.5D;
    public static final double GOLEM_SPIN_DAMAGE_MULTIPLIER = 0.6D;
    public static final float GOLEM_LASER_PHASE_ONE_DAMAGE = 5.0F;
    public static final float GOLEM_LASER_PHASE_TWO_DAMAGE = 7.5F;
    public static final int GOLEM_LASER_PULSE_TICKS = 5;
    public static final double GOLEM_LASER_RANGE = 24.0D;
    public static final double GOLEM_LASER_MIN_RANGE = 10.0D;
    public static final double GOLEM_LASER_EYE_FORWARD = 0.85D;
    public static final double GOLEM_LASER_EYE_VERTICAL = -0.2D;
    public static final double GOLEM_SPIN_SPEED = 0.25D;
    public static final double GOLEM_SPIN_KNOCKBACK = 0.35D;
    public static final double GOLEM_SPIN_MIN_RANGE = 0.0D;
    public static final double GOLEM_SPIN_MAX_RANGE = 6.0D;
    public static final double GOLEM_SPIN_HIT_RADIUS = 2.6D;
    public static final int GOLEM_SPIN_HIT_INTERVAL_TICKS = 10;
    public static final int GOLEM_RECOVERY_TICKS = 20;
    public static final double GOLEM_SPIN_STOP_DISTANCE = 2.15D;
    public static final double GOLEM_ATTACK_RANGE = 3.5D;
    public static final double GOLEM_LASER_HIT_RADIUS = 0.35D;

    /**
     * Shield guards release in 10 ticks, and every other role takes 16.
     */
    public static int shieldReleaseTicks(StatueRole role) {
        return role == StatueRole.SHIELD_GUARD ? SHIELD_GUARD_RELEASE_TICKS : SHIELD_RELEASE_TICKS;
    }

    /**
     * For example, a skeleton base damage of 2.0 gives 5.0.
     */
    public static double archerDamage(double skeletonBaseDamage) {
        return skeletonBaseDamage * ARCHER_SKELETON_DAMAGE_MULTIPLIER;
    }

    // +5% per Goety buff level, capped at ten levels.
    public static double rangedBuffMultiplier(LivingEntity attacker) {
        if (attacker == null) return 1.0D;
        MobEffectInstance buff = attacker.m_21124_(GoetyEffects.BUFF.get());
        if (buff == null) return 1.0D;
        // The level is the amplifier plus one, counted as a long, and clamped to the range 0 to
        // 10. So amplifier 0 gives 1.05, amplifier 3 gives 1.2, and amplifier 9 or higher gives
        // 1.5.
        long level = Math.min(10L, Math.max(0L, buff.m_19564_() + 1L));
        return 1.0D + 0.05D * level;
    }

    /**
     * Only static members are used, so no instance is ever made.
     */
    private StatueCombatTuning() {
    }
}
