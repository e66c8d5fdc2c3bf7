/*
 * Declares the tunable stats for player-owned statue servants (spearman, archer, shield guard,
 * golem and cavalry) on a Forge config builder, and maps a StatueRole to those stats. The
 * constructor must run against a ForgeConfigSpec.Builder while the spec is being built. It opens
 * one section per role, defines each value with a default and an allowed range, and keeps the
 * returned handles in public final fields. The health, armor, toughness and damage methods map a
 * role plus a phase flag to one of those handles and read it through Config.read. Summon limits,
 * horse stats, golem multipliers and laser damage are never picked by these methods and are
 * reached only through their fields.
 */
package com.renvivel.goeticlegacy.config;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.statue.StatueRole;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;

public final class PlayerServantAttributesConfig {
    /**
     * Upper bounds for the range checks below. The health and damage caps are Float.MAX_VALUE
     * widened to double, so any accepted value stays within float range. Armor and toughness may
     * use the full double range. Every health value has a lower bound of 1.0, and the other
     * doubles have 0.0.
     */
    private static final double ENTITY_HEALTH_MAX = Float.MAX_VALUE;
    private static final double ENTITY_DAMAGE_MAX = Float.MAX_VALUE;
    private static final double ENTITY_ARMOR_MAX = Double.MAX_VALUE;
    private static final double ENTITY_TOUGHNESS_MAX = Double.MAX_VALUE;
    /**
     * Integer caps accepted from 0 to Integer.MAX_VALUE; their config text says 0 disables new
     * summons.
     */
    public final IntValue regularSummonLimit;
    public final IntValue cavalrySummonLimit;
    public final IntValue golemSummonLimit;
    /**
     * When phaseTwo is true, the lookup methods return the Enhanced or PhaseTwo variant for
     * health, armor, toughness and damage, where a role has one.
     */
    public final DoubleValue statuesSpearmanHealth;
    public final DoubleValue statuesEnhancedSpearmanDamage;
    public final DoubleValue statuesSpearmanArmor;
    public final DoubleValue statuesSpearmanToughness;
    public final DoubleValue statuesSpearmanDamage;
    public final DoubleValue statuesArcherHealth;
    public final DoubleValue statuesArcherArmor;
    public final DoubleValue statuesArcherToughness;
    public final DoubleValue statuesArcherDamage;
    public final DoubleValue statuesGuardHealth;
    public final DoubleValue statuesGuardDamage;
    public final DoubleValue statuesEnhancedGuardHealth;
    public final DoubleValue statuesGuardArmor;
    public final DoubleValue statuesEnhancedGuardArmor;
    public final DoubleValue statuesGuardToughness;
    public final DoubleValue statuesEnhancedGuardToughness;
    public final DoubleValue statuesGolemHealth;
    public final DoubleValue statuesEnhancedGolemHealth;
    public final DoubleValue statuesGolemArmor;
    public final DoubleValue statuesEnhancedGolemArmor;
    public final DoubleValue statuesGolemToughness;
    public final DoubleValue statuesEnhancedGolemToughness;
    public final DoubleValue statuesGolemDamage;
    public final DoubleValue statuesEnhancedGolemDamage;
    /**
     * None of these golem values is returned by the lookup methods, so they take effect only where
     * these fields are read directly.
     */
    public final DoubleValue statuesGolemHeavyDamageMultiplier;
    public final DoubleValue statuesGolemSpinDamageMultiplier;
    public final DoubleValue statuesGolemLaserPhaseOneDamage;
    public final DoubleValue statuesGolemLaserPhaseTwoDamage;
    public final DoubleValue sageCavalryRiderHealth;
    public final DoubleValue sageCavalryRiderPhaseTwoHealth;
    public final DoubleValue sageCavalryRiderDamage;
    public final DoubleValue sageCavalryRiderPhaseTwoDamage;
    public final DoubleValue sageCavalryRiderArmor;
    public final DoubleValue sageCavalryRiderPhaseTwoArmor;
    public final DoubleValue sageCavalryRiderToughness;
    public final DoubleValue sageCavalryRiderPhaseTwoToughness;
    /**
     * These mount values parallel the rider ones, but the CAVALRY branches below return rider
     * values only.
     */
    public final DoubleValue sageCavalryHorseHealth;
    public final DoubleValue sageCavalryHorsePhaseTwoHealth;
    public final DoubleValue sageCavalryHorseArmor;
    public final DoubleValue sageCavalryHorsePhaseTwoArmor;
    public final DoubleValue sageCavalryHorseToughness;
    public final DoubleValue sageCavalryHorsePhaseTwoToughness;
    /**
     * Per its config text, this scales frontal incoming damage while the cavalry guards; with the
     * default 0.4, a hit of 10 would become 4.
     */
    public final DoubleValue sageCavalryShieldFrontMultiplier;

    /**
     * Each defineInRange call registers its key at the builder's current path and returns the
     * handle kept here. Pushes and pops balance per section, so the builder ends at the path it
     * started from and the caller's later definitions are unaffected.
     */
    public PlayerServantAttributesConfig(ForgeConfigSpec.Builder builder) {
        // This push has a single element, so the single pop below closes it. The two strings
        // become two comment lines on the section: English, then Chinese.
        builder.comment("--- Player statues ---", "--- 玩家石像 ---").push("player_statues");
        regularSummonLimit = builder.comment(
                "Maximum combined spearmen, archers and shield guards owned by one player, counting loaded living entities in the current dimension and excluding core guards, cavalry and golems; 0 disables new summons.",
                "单名玩家在当前维度已加载存活的长矛兵、弓兵与盾卫合计上限，不含核心岗位守卫、骑兵和石傀儡；0禁用新增召唤。"
        ).defineInRange("regularSummonLimit", 18, 0, Integer.MAX_VALUE);
        builder.pop();

        // Forge splits a dotted push path into its parts, so this enters both player_statues and
        // spearman. That is why each role section ends with pop(2); a plain pop() would leave the
        // builder inside player_statues.
        builder.comment("--- Player Statue Spearman ---", "--- 玩家长矛兵石像 ---").push("player_statues.spearman");
        // Keys such as health, damage, enhancedDamage and summonLimit repeat across roles. They
        // stay distinct only because each sits in its own subsection, so merging two sections
        // would put two settings on one key.
        statuesSpearmanHealth = builder.comment("Spearman statue health.", "长矛兵石像生命。").defineInRange("health", 20.0, 1.0, ENTITY_HEALTH_MAX);
        statuesEnhancedSpearmanDamage = builder.comment("Enhanced spearman base attack damage.", "强化长矛兵石像基础攻击伤害。").defineInRange("enhancedDamage", 27.0, 0.0, ENTITY_DAMAGE_MAX);
        statuesSpearmanArmor = builder.comment("spearman statue armor", "长矛兵石像的护甲。").defineInRange("spearmanArmor", 15.0, 0.0, ENTITY_ARMOR_MAX);
        statuesSpearmanToughness = builder.comment("spearman statue toughness", "长矛兵石像的护甲韧性。").defineInRange("spearmanToughness", 5.0, 0.0, ENTITY_TOUGHNESS_MAX);
        statuesSpearmanDamage = builder.comment("Spearman base attack damage.", "长矛兵石像基础攻击伤害。").defineInRange("damage", 13.5, 0.0, ENTITY_DAMAGE_MAX);

        builder.pop(2);
        builder.comment("--- Player Statue Archer ---", "--- 玩家弓兵石像 ---").push("player_statues.archer");
        statuesArcherHealth = builder.comment("Archer statue health.", "弓兵石像生命。").defineInRange("health", 20.0, 1.0, ENTITY_HEALTH_MAX);
        statuesArcherArmor = builder.comment("archer statue armor", "弓兵石像的护甲。").defineInRange("archerArmor", 10.0, 0.0, ENTITY_ARMOR_MAX);
        statuesArcherToughness = builder.comment("archer statue toughness", "弓兵石像的护甲韧性。").defineInRange("archerToughness", 5.0, 0.0, ENTITY_TOUGHNESS_MAX);
        statuesArcherDamage = builder.comment("Base arrow damage.", "弓兵石像的基础箭伤。").defineInRange("arrowDamage", 5.0, 0.0, ENTITY_DAMAGE_MAX);

        builder.pop(2);
        builder.comment("--- Player Statue Shield Guard ---", "--- 玩家盾卫石像 ---").push("player_statues.shield_guard");
        statuesGuardHealth = builder.comment("Shield guard statue health.", "盾卫石像生命。").defineInRange("health", 20.0, 1.0, ENTITY_HEALTH_MAX);
        statuesGuardDamage = builder.comment("Shield guard base attack damage.", "盾卫石像基础攻击伤害。").defineInRange("damage", 9.0, 0.0, ENTITY_DAMAGE_MAX);
        statuesEnhancedGuardHealth = builder.comment("Enhanced shield guard health", "强化盾卫生命").defineInRange("enhancedGuardHealth", 30.0, 1.0, ENTITY_HEALTH_MAX);
        statuesGuardArmor = builder.comment("guard statue armor", "盾卫石像的护甲。").defineInRange("guardArmor", 16.0, 0.0, ENTITY_ARMOR_MAX);
        statuesEnhancedGuardArmor = builder.comment("enhancedGuard statue armor", "强化盾卫石像的护甲。").defineInRange("enhancedGuardArmor", 20.0, 0.0, ENTITY_ARMOR_MAX);
        statuesGuardToughness = builder.comment("guard statue toughness", "盾卫石像的护甲韧性。").defineInRange("guardToughness", 6.0, 0.0, ENTITY_TOUGHNESS_MAX);
        statuesEnhancedGuardToughness = builder.comment("enhancedGuard statue toughness", "强化盾卫石像的护甲韧性。").defineInRange("enhancedGuardToughness", 10.0, 0.0, ENTITY_TOUGHNESS_MAX);
        builder.pop(2);

        builder.comment("--- Player Stone Golem ---", "--- 玩家石傀儡 ---").push("player_statues.golem");
        // This key resolves to player_statues.golem.summonLimit and the cavalry one to
        // player_statues.cavalry.summonLimit, while the regular cap sits at
        // player_statues.regularSummonLimit.
        golemSummonLimit = builder.comment(
                "Maximum stone golems owned by one player, counting loaded living entities in the current dimension and excluding core guards; 0 disables new summons.",
                "单名玩家在当前维度已加载存活的石傀儡上限，不含核心岗位守卫；0禁用新增召唤。"
        ).defineInRange("summonLimit", 4, 0, Integer.MAX_VALUE);
        statuesGolemHealth = builder.comment("Regular stone golem health", "普通石傀儡生命").defineInRange("golemHealth", 80.0, 1.0, ENTITY_HEALTH_MAX);
        statuesEnhancedGolemHealth = builder.comment("Enhanced stone golem health", "强化石傀儡生命").defineInRange("enhancedGolemHealth", 100.0, 1.0, ENTITY_HEALTH_MAX);
        statuesGolemArmor = builder.comment("golem statue armor", "石傀儡的护甲。").defineInRange("golemArmor", 16.0, 0.0, ENTITY_ARMOR_MAX);
        statuesEnhancedGolemArmor = builder.comment("enhancedGolem statue armor", "强化石傀儡的护甲。").defineInRange("enhancedGolemArmor", 18.0, 0.0, ENTITY_ARMOR_MAX);
        statuesGolemToughness = builder.comment("golem statue toughness", "石傀儡的护甲韧性。").defineInRange("golemToughness", 8.0, 0.0, ENTITY_TOUGHNESS_MAX);
        statuesEnhancedGolemToughness = builder.comment("enhancedGolem statue toughness", "强化石傀儡的护甲韧性。").defineInRange("enhancedGolemToughness", 12.0, 0.0, ENTITY_TOUGHNESS_MAX);
        statuesGolemDamage = builder.comment("Stone golem base attack damage.", "石傀儡基础攻击伤害。").defineInRange("damage", 10.0, 0.0, ENTITY_DAMAGE_MAX);
        statuesEnhancedGolemDamage = builder.comment("Enhanced stone golem base attack damage.", "强化石傀儡基础攻击伤害。").defineInRange("enhancedDamage", 13.0, 0.0, ENTITY_DAMAGE_MAX);
        // The attack multipliers are capped at a fixed 2048.0 rather than at the float-range caps
        // used for stats.
        statuesGolemHeavyDamageMultiplier = builder.comment("Golem heavy attack damage multiplier", "石傀儡重击伤害倍率").defineInRange("golemHeavyDamageMultiplier", 1.5, 0.0, 2048.0);
        statuesGolemSpinDamageMultiplier = builder.comment("Golem spin attack damage multiplier", "石傀儡旋转攻击伤害倍率").defineInRange("golemSpinDamageMultiplier", 0.6, 0.0, 2048.0);
        statuesGolemLaserPhaseOneDamage = builder.comment("Regular golem laser damage per hit", "普通石傀儡激光每次命中伤害").defineInRange("golemLaserPhaseOneDamage", 5.0, 0.0, ENTITY_DAMAGE_MAX);
        statuesGolemLaserPhaseTwoDamage = builder.comment("Enhanced golem laser damage per hit", "强化石傀儡激光每次命中伤害").defineInRange("golemLaserPhaseTwoDamage", 7.5, 0.0, ENTITY_DAMAGE_MAX);
        builder.pop(2);

        builder.comment("--- Player cavalry ---", "--- 玩家骑兵 ---").push("player_statues.cavalry");
        cavalrySummonLimit = builder.comment(
                "Maximum cavalry owned by one player, counting loaded living mounted and dismounted forms together in the current dimension and excluding core guards; 0 disables new summons.",
                "单名玩家在当前维度已加载存活的骑兵上限，骑乘与步战形态合计，不含核心岗位守卫；0禁用新增召唤。"
        ).defineInRange("summonLimit", 8, 0, Integer.MAX_VALUE);
        // With default values, health(CAVALRY, false) returns 32.0 and health(CAVALRY, true)
        // returns 40.0.
        sageCavalryRiderHealth = builder.comment("Normal cavalry rider health", "普通骑兵骑手生命").defineInRange("riderHealth", 32.0, 1.0, ENTITY_HEALTH_MAX);
        sageCavalryRiderPhaseTwoHealth = builder.comment("Enhanced cavalry rider health", "强化骑兵骑手生命").defineInRange("riderPhaseTwoHealth", 40.0, 1.0, ENTITY_HEALTH_MAX);
        sageCavalryRiderDamage = builder.comment("Normal cavalry rider attack damage", "普通骑兵骑手攻击伤害").defineInRange("riderDamage", 10.0, 0.0, ENTITY_DAMAGE_MAX);
        sageCavalryRiderPhaseTwoDamage = builder.comment("Enhanced cavalry rider attack damage", "强化骑兵骑手攻击伤害").defineInRange("riderPhaseTwoDamage", 14.0, 0.0, ENTITY_DAMAGE_MAX);
        sageCavalryRiderArmor = builder.comment("Normal cavalry rider armor", "普通骑兵骑手护甲").defineInRange("riderArmor", 12.0, 0.0, ENTITY_ARMOR_MAX);
        sageCavalryRiderPhaseTwoArmor = builder.comment("Enhanced cavalry rider armor", "强化骑兵骑手护甲").defineInRange("riderPhaseTwoArmor", 16.0, 0.0, ENTITY_ARMOR_MAX);
        sageCavalryRiderToughness = builder.comment("Normal cavalry rider armor toughness", "普通骑兵骑手护甲韧性").defineInRange("riderToughness", 6.0, 0.0, ENTITY_TOUGHNESS_MAX);
        sageCavalryRiderPhaseTwoToughness = builder.comment("Enhanced cavalry rider armor toughness", "强化骑兵骑手护甲韧性").defineInRange("riderPhaseTwoToughness", 8.0, 0.0, ENTITY_TOUGHNESS_MAX);
        sageCavalryHorseHealth = builder.comment("Normal cavalry mount health", "普通骑兵坐骑生命").defineInRange("horseHealth", 32.0, 1.0, ENTITY_HEALTH_MAX);
        sageCavalryHorsePhaseTwoHealth = builder.comment("Enhanced cavalry mount health", "强化骑兵坐骑生命").defineInRange("horsePhaseTwoHealth", 40.0, 1.0, ENTITY_HEALTH_MAX);
        sageCavalryHorseArmor = builder.comment("Normal cavalry mount armor", "普通骑兵坐骑护甲").defineInRange("horseArmor", 10.0, 0.0, ENTITY_ARMOR_MAX);
        sageCavalryHorsePhaseTwoArmor = builder.comment("Enhanced cavalry mount armor", "强化骑兵坐骑护甲").defineInRange("horsePhaseTwoArmor", 14.0, 0.0, ENTITY_ARMOR_MAX);
        sageCavalryHorseToughness = builder.comment("Normal cavalry mount armor toughness", "普通骑兵坐骑护甲韧性").defineInRange("horseToughness", 6.0, 0.0, ENTITY_TOUGHNESS_MAX);
        sageCavalryHorsePhaseTwoToughness = builder.comment("Enhanced cavalry mount armor toughness", "强化骑兵坐骑护甲韧性").defineInRange("horsePhaseTwoToughness", 8.0, 0.0, ENTITY_TOUGHNESS_MAX);
        // This is the one multiplier capped at 1.0, so the setting can soften frontal hits but
        // never amplify them.
        sageCavalryShieldFrontMultiplier = builder.comment("Cavalry incoming damage multiplier from the front while guarding", "骑兵举盾时正面承伤倍率").defineInRange("shieldFrontMultiplier", 0.4, 0.0, 1.0);
        builder.pop(2);
    }

    /**
     * Spearman and archer have a single health value, so phaseTwo is ignored for them; shield
     * guard, golem and cavalry switch to their enhanced value when it is true. With defaults,
     * health(GOLEM, true) returns 100.0 and health(GOLEM, false) returns 80.0. The switch has no
     * default branch, so it compiles only while it names every StatueRole constant. A new role
     * needs a case here and in the three methods below.
     */
    public double health(StatueRole role, boolean phaseTwo) {
        return switch (role) {
            case SPEARMAN -> Config.read(statuesSpearmanHealth);
            case ARCHER -> Config.read(statuesArcherHealth);
            case SHIELD_GUARD -> Config.read(phaseTwo ? statuesEnhancedGuardHealth : statuesGuardHealth);
            case GOLEM -> Config.read(phaseTwo ? statuesEnhancedGolemHealth : statuesGolemHealth);
            case CAVALRY -> Config.read(phaseTwo ? sageCavalryRiderPhaseTwoHealth : sageCavalryRiderHealth);
        };
    }

    /**
     * Armor follows the same role and phase mapping as health. With defaults, spearman gets 15.0
     * and archer 10.0 whatever the flag, while armor(SHIELD_GUARD, true) gives 20.0 against 16.0
     * when the flag is false.
     */
    public double armor(StatueRole role, boolean phaseTwo) {
        return switch (role) {
            case SPEARMAN -> Config.read(statuesSpearmanArmor);
            case ARCHER -> Config.read(statuesArcherArmor);
            case SHIELD_GUARD -> Config.read(phaseTwo ? statuesEnhancedGuardArmor : statuesGuardArmor);
            case GOLEM -> Config.read(phaseTwo ? statuesEnhancedGolemArmor : statuesGolemArmor);
            case CAVALRY -> Config.read(phaseTwo ? sageCavalryRiderPhaseTwoArmor : sageCavalryRiderArmor);
        };
    }

    /**
     * Cavalry again uses rider values here. With defaults, toughness(CAVALRY, true) is 8.0 from
     * riderPhaseTwoToughness, and horsePhaseTwoToughness is never consulted.
     */
    public double toughness(StatueRole role, boolean phaseTwo) {
        return switch (role) {
            case SPEARMAN -> Config.read(statuesSpearmanToughness);
            case ARCHER -> Config.read(statuesArcherToughness);
            case SHIELD_GUARD -> Config.read(phaseTwo ? statuesEnhancedGuardToughness : statuesGuardToughness);
            case GOLEM -> Config.read(phaseTwo ? statuesEnhancedGolemToughness : statuesGolemToughness);
            case CAVALRY -> Config.read(phaseTwo ? sageCavalryRiderPhaseTwoToughness : sageCavalryRiderToughness);
        };
    }

    /**
     * This lookup differs from the others in which roles honour phaseTwo. Spearman does, with
     * defaults of 27.0 enhanced against 13.5; shield guard does not and always returns its single
     * damage setting, 9.0 by default.
     */
    public double damage(StatueRole role, boolean phaseTwo) {
        return switch (role) {
            case SPEARMAN -> Config.read(phaseTwo ? statuesEnhancedSpearmanDamage : statuesSpearmanDamage);
            // Archer returns a constant 0.0 in both phases. The arrowDamage setting is reached
            // only through statuesArcherDamage.
            case ARCHER -> 0.0D;
            case SHIELD_GUARD -> Config.read(statuesGuardDamage);
            case GOLEM -> Config.read(phaseTwo ? statuesEnhancedGolemDamage : statuesGolemDamage);
            case CAVALRY -> Config.read(phaseTwo ? sageCavalryRiderPhaseTwoDamage : sageCavalryRiderDamage);
        };
    }
}
