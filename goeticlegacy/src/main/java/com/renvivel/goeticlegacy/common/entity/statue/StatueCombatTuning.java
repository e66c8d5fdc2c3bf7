/*
 * Collects fixed tuning numbers for statue combat, such as attack ranges, action and cooldown
 * lengths in ticks, attack chances and golem spin and laser geometry, together with helpers that
 * read damage values from config. Each overload that takes a StatueEntity reads the player-servant
 * config branch when that statue uses player attributes, and otherwise falls back to the general
 * branch through the matching no-argument method. archerDamage scales a configured damage by a
 * skeleton base damage, and rangedBuffMultiplier turns a Goety buff level into a capped bonus. The
 * class holds only static members and cannot be instantiated.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import com.Polarice3.Goety.common.effects.GoetyEffects;
import com.renvivel.goeticlegacy.Config;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class StatueCombatTuning {
    /**
     * Phase-two and heavy multipliers raise damage by 30% and 50%, and the spin multiplier lowers
     * it to 60%.
     */
    public static final double GOLEM_PHASE_TWO_DAMAGE_MULTIPLIER = 1.3D;
    public static final double GOLEM_HEAVY_DAMAGE_MULTIPLIER = 1.5D;
    public static final double GOLEM_SPIN_DAMAGE_MULTIPLIER = 0.6D;
    /**
     * Fixed laser damages: the phase-two value is 1.5 times the phase-one value.
     */
    public static final float GOLEM_LASER_PHASE_ONE_DAMAGE = 5.0F;
    public static final float GOLEM_LASER_PHASE_TWO_DAMAGE = 7.5F;
    /**
     * Spearman reach (4.5) equals CHARGE_MIN_RANGE below, and the archer reaches 16.
     */
    public static final double SPEARMAN_ATTACK_RANGE = 4.5D;
    public static final double SHIELD_GUARD_ATTACK_RANGE = 3.0D;
    public static final double ARCHER_ATTACK_RANGE = 16.0D;
    public static final double MOVEMENT_SPEED = 0.25D;
    public static final double FOLLOW_RANGE = 32.0D;
    /**
     * The target range of 96 lies inside the hard recall range of 128.
     */
    public static final double TASK_TARGET_RANGE = 96.0D;
    public static final double TASK_HARD_RECALL_RANGE = 128.0D;
    public static final int TASK_ATTACKER_MEMORY_TICKS = 100;
    public static final int TASK_TARGET_REFRESH_TICKS = 10;
    public static final int TASK_STALL_TICKS = 100;
    public static final int TASK_RETRY_TICKS = 80;
    public static final int NAVIGATION_RECHECK_TICKS = 10;
    /**
     * Each hit tick falls inside its action length: 8 of 20 for the spear and 14 of 28 for the
     * shield.
     */
    public static final int SPEAR_HIT_TICK = 8;
    public static final int SPEAR_ACTION_TICKS = 20;
    public static final int SHIELD_HIT_TICK = 14;
    public static final int SHIELD_ACTION_TICKS = 28;
    /**
     * The shield guard gets the shorter 10-tick value through shieldReleaseTicks, and every other
     * role gets 16.
     */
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
     * Charge distance band runs from 4.5 to 12 blocks, after a 10-tick windup and over 30 ticks.
     */
    public static final double CHARGE_MIN_RANGE = 4.5D;
    public static final double CHARGE_MAX_RANGE = 12.0D;
    public static final double CHARGE_SPEED = 0.65D;
    /**
     * Shield charge padding (1.25) is wider than spearman padding (0.85).
     */
    public static final double SPEARMAN_CHARGE_HIT_PADDING = 0.85D;
    public static final double SHIELD_CHARGE_HIT_PADDING = 1.25D;
    public static final double CHARGE_HIT_VERTICAL_PADDING = 0.25D;
    /**
     * One archer cycle totals 20 + 6 + 40 = 66 ticks of draw, release and cooldown.
     */
    public static final int ARCHER_DRAW_TICKS = 20;
    public static final int ARCHER_RELEASE_TICKS = 6;
    public static final int ARCHER_COOLDOWN_TICKS = 40;
    public static final int ARROW_LIFETIME_TICKS = 100;
    /**
     * Equals SHIELD_DISABLE_TICKS, so 300 ticks is the largest cooldown here.
     */
    public static final int MAX_SAVED_COOLDOWN_TICKS = 300;
    public static final int GOLEM_LIGHT_HIT_TICK = 12;
    public static final int GOLEM_LIGHT_ACTION_TICKS = 20;
    public static final int GOLEM_HEAVY_HIT_TICK = 17;
    public static final int GOLEM_HEAVY_ACTION_TICKS = 25;
    /**
     * The spin is active from tick 23 to 93 of a 140-tick action, a 70-tick window.
     */
    public static final int GOLEM_SPIN_START_TICK = 23;
    public static final int GOLEM_SPIN_END_TICK = 93;
    public static final int GOLEM_SPIN_ACTION_TICKS = 140;
    /**
     * The laser is active from tick 70 to 150 of 170, an 80-tick window, which spans 16 of the
     * 5-tick pulse intervals.
     */
    public static final int GOLEM_LASER_ACTIVE_START_TICK = 70;
    public static final int GOLEM_LASER_ACTIVE_END_TICK = 150;
    public static final int GOLEM_LASER_ACTION_TICKS = 170;
    public static final int GOLEM_LIGHT_COOLDOWN_TICKS = 30;
    public static final int GOLEM_HEAVY_COOLDOWN_TICKS = 50;
    public static final int GOLEM_SPIN_COOLDOWN_TICKS = 140;
    public static final int GOLEM_LASER_COOLDOWN_TICKS = 240;
    /**
     * Chances are fractions of one: 15% heavy, 20% spin and 2% laser.
     */
    public static final double GOLEM_HEAVY_CHANCE = 0.15D;
    public static final double GOLEM_SPIN_CHANCE = 0.2D;
    public static final double GOLEM_LASER_CHANCE = 0.02D;
    public static final int GOLEM_LASER_PULSE_TICKS = 5;
    public static final double GOLEM_LASER_RANGE = 24.0D;
    /**
     * Laser range band runs from 10 to 24 blocks.
     */
    public static final double GOLEM_LASER_MIN_RANGE = 10.0D;
    public static final double GOLEM_LASER_EYE_FORWARD = 0.85D;
    public static final double GOLEM_LASER_EYE_VERTICAL = -0.2D;

    public static int shieldReleaseTicks(StatueRole role) {
        return role == StatueRole.SHIELD_GUARD ? SHIELD_GUARD_RELEASE_TICKS : SHIELD_RELEASE_TICKS;
    }

    /**
     * Heavy attack multiplier for golems that don't use player attributes.
     */
    public static double configuredGolemHeavyDamageMultiplier() {
        return Config.read(Config.ENTITIES.statuesGolemHeavyDamageMultiplier);
    }

    /**
     * Reads the general branch, with no player-servant check.
     */
    public static double configuredGolemSpinDamageMultiplier() {
        return Config.read(Config.ENTITIES.statuesGolemSpinDamageMultiplier);
    }

    public static float configuredGolemLaserPhaseOneDamage() {
        // floatValue narrows the boxed config number for callers that want a float.
        return Config.read(Config.ENTITIES.statuesGolemLaserPhaseOneDamage).floatValue();
    }

    public static float configuredGolemLaserPhaseTwoDamage() {
        return Config.read(Config.ENTITIES.statuesGolemLaserPhaseTwoDamage).floatValue();
    }

    /**
     * Resolves the multiplier from the player servant config branch when the statue uses player attributes.
     */
    public static double configuredGolemHeavyDamageMultiplier(StatueEntity statue) {
        // Only the player-attributes branch reads a separate entry, and the other branch reuses
        // the general overload.
        return statue.usesPlayerAttributes()
                ? Config.read(Config.ENTITIES.playerServants.statuesGolemHeavyDamageMultiplier)
                : configuredGolemHeavyDamageMultiplier();
    }

    public static double configuredGolemSpinDamageMultiplier(StatueEntity statue) {
        // Same branch rule as the heavy multiplier.
        return statue.usesPlayerAttributes()
                ? Config.read(Config.ENTITIES.playerServants.statuesGolemSpinDamageMultiplier)
                : configuredGolemSpinDamageMultiplier();
    }

    public static float configuredGolemLaserPhaseOneDamage(StatueEntity statue) {
        // Same branch rule, with the result narrowed to float on both sides.
        return statue.usesPlayerAttributes()
                ? Config.read(Config.ENTITIES.playerServants.statuesGolemLaserPhaseOneDamage).floatValue()
                : configuredGolemLaserPhaseOneDamage();
    }

    public static float configuredGolemLaserPhaseTwoDamage(StatueEntity statue) {
        // Same branch rule as the phase-one laser damage.
        return statue.usesPlayerAttributes()
                ? Config.read(Config.ENTITIES.playerServants.statuesGolemLaserPhaseTwoDamage).floatValue()
                : configuredGolemLaserPhaseTwoDamage();
    }
    public static final double GOLEM_SPIN_SPEED = 0.25D;
    public static final double GOLEM_SPIN_KNOCKBACK = 0.35D;
    public static final double GOLEM_SPIN_MIN_RANGE = 0.0D;
    /**
     * The spin range runs from 0 to 6, with a hit every 10 ticks inside a 2.6 radius.
     */
    public static final double GOLEM_SPIN_MAX_RANGE = 6.0D;
    public static final double GOLEM_SPIN_HIT_RADIUS = 2.6D;
    public static final int GOLEM_SPIN_HIT_INTERVAL_TICKS = 10;
    public static final int GOLEM_RECOVERY_TICKS = 20;
    /**
     * Stop distance 2.15 sits inside the 3.5 golem attack range.
     */
    public static final double GOLEM_SPIN_STOP_DISTANCE = 2.15D;
    public static final double GOLEM_ATTACK_RANGE = 3.5D;
    public static final double GOLEM_LASER_HIT_RADIUS = 0.35D;

    /**
     * Scales the configured archer damage by how far the skeleton base damage
     * differs from the default of 2.
     */
    public static double archerDamage(double skeletonBaseDamage) {
        // A null statue fails the player-attributes check and selects the general archer entry.
        return archerDamage(null, skeletonBaseDamage);
    }

    public static double archerDamage(StatueEntity statue, double skeletonBaseDamage) {
        // The statue is null-checked before the attribute call, so either branch is reachable with
        // or without a statue.
        double configuredDamage = Config.read(statue != null && statue.usesPlayerAttributes()
                ? Config.ENTITIES.playerServants.statuesArcherDamage
                : Config.ENTITIES.statuesArcherDamage);
        double skeletonModifierDelta = skeletonBaseDamage - 2.0D;
        // The formula reduces to configured * base / 2. With configured 4, base 2 gives 4, base 3
        // gives 4 + 1 * 2 = 6 and base 0 gives 0.
        return configuredDamage + skeletonModifierDelta * (configuredDamage / 2.0D);
    }

    public static double rangedBuffMultiplier(LivingEntity attacker) {
        if (attacker == null) {
            // With no attacker, the multiplier is neutral.
            return 1.0D;
        }

        MobEffectInstance buff = attacker.m_21124_(GoetyEffects.BUFF.get());
        if (buff == null) {
            return 1.0D;
        }

        // The amplifier plus one is clamped to 0..10, so 0 gives 1.05, and 9 or more caps at 1.5.
        long amplifier = Math.min(10L, Math.max(0L, buff.m_19564_() + 1L));
        return 1.0D + amplifier * 0.05D;
    }

    /**
     * Keeps the class static-only.
     */
    private StatueCombatTuning() {
    }
}
