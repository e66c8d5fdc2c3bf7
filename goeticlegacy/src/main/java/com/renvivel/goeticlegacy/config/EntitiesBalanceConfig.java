/*
 * Defines the entity balance part of a Forge config spec. The constructor walks a
 * ForgeConfigSpec.Builder, defines each tunable as a ranged int or double, and stores the returned
 * handle in a public final field for other code to read. Every key is nested under an entities
 * section, with subsections for player servants, player crystal spirits, the sage boss, the statue
 * kinds and cavalry, and player and sage arcane towers. Each subsection is opened with push and
 * closed with a matching pop, so the builder ends at the nesting level it had on entry. Health and
 * damage ceilings are the largest float, armor and toughness ceilings the largest double, and
 * multipliers stop at 2048.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec.Builder;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;

public final class EntitiesBalanceConfig
{
    /**
     * Built from the same builder right after entities is pushed, so its keys nest under entities.
     * Later sections assume it leaves the builder at that same level.
     */
    public final PlayerServantAttributesConfig playerServants;
    /**
     * Shares the key name summonLimit with playerTowerSummonLimit. The two stay distinct only
     * because one lives under crystal_spirit and the other under tower.player.
     */
    public final IntValue playerCrystalSpiritSummonLimit;
    /**
     * Defined under tower.player with range 0 to Integer.MAX_VALUE, so 0 is a valid setting and
     * there is no practical upper limit.
     */
    public final IntValue playerTowerSummonLimit;
    /**
     * Float.MAX_VALUE is widened to double here, about 3.4e38, so configured health and damage
     * never exceed what a float can hold. Armor and toughness use Double.MAX_VALUE instead, which
     * leaves them effectively unbounded above.
     */
    private static final double ENTITY_HEALTH_MAX = Float.MAX_VALUE;
    private static final double ENTITY_DAMAGE_MAX = Float.MAX_VALUE;
    private static final double ENTITY_ARMOR_MAX = Double.MAX_VALUE;
    private static final double ENTITY_TOUGHNESS_MAX = Double.MAX_VALUE;

    /**
     * These three are assigned in different sections: the guard damage under statues.shield_guard
     * and the two phase-two values under sage.
     */
    public final DoubleValue statuesGuardDamage, sagePhaseTwoMeteorDamage, sagePhaseTwoCorruptionDamage;
    /**
     * Declaration order does not follow section order, and the section a key is defined in decides
     * its path in the file, not its place in this list. The sageCavalry fields, for example, are
     * defined under statues.cavalry. Each field is assigned exactly once in the constructor, as
     * final fields require.
     */
    public final DoubleValue sageSlamFieldDamageMultiplier, sageSlamDirectedDamageMultiplier,
            sageStellarDamage, sageRayArrayDamage, sageCrystalSlamDamageMultiplier,
            sageCrystalSlamSplashDamage, sageBasicDamage, sageBasicAmethystChildDamage,
            sageBasicAmethystFragmentDamage, sageBasicAmethystMissileDamage, sagePhaseTwoBasicDamage,
            sageBasicMotherDamage, sageBasicChildDamage,
            sageThunderstormDamage, sageBossSpiritHealth, sageSpiritAbsorptionHealFraction,
            sageSpiritAbsorptionLevelChance, sageSpiritAbsorptionCleanseChance,
            sageStatusProcChance, sageGolemDamageMultiplier,
            sageTowerCoreHealth, sageTowerHealFraction,
            sageCavalryRiderHealth, sageCavalryRiderPhaseTwoHealth,
            sageCavalryRiderDamage, sageCavalryRiderPhaseTwoDamage,
            sageCavalryRiderArmor, sageCavalryRiderPhaseTwoArmor,
            sageCavalryRiderToughness, sageCavalryRiderPhaseTwoToughness,
            sageCavalryHorseHealth, sageCavalryHorsePhaseTwoHealth,
            sageCavalryHorseArmor, sageCavalryHorsePhaseTwoArmor,
            sageCavalryHorseToughness, sageCavalryHorsePhaseTwoToughness,
            sageCavalryShieldFrontMultiplier,
            sageMaxHealth, sageArmor, sageToughness, sageAttackDamage,
            sagePhaseOneDamageCap, sagePhaseTwoDamageCap,
            sageAdaptiveMaxBonus, sageAdaptivePressureCap,
            sagePhaseOneReductionBase, sagePhaseOneReductionGrowth,
            sagePhaseTwoReductionBase, sagePhaseTwoReductionGrowth,
            sageProjectionDamageScale,
            statuesEnhancedSpearmanDamage,
            statuesSpearmanHealth, statuesArcherHealth,
            statuesGuardHealth, statuesGolemHealth,
            statuesEnhancedGolemHealth, statuesEnhancedGuardHealth,
            statuesSpearmanArmor, statuesArcherArmor,
            statuesGuardArmor, statuesEnhancedGuardArmor,
            statuesGolemArmor, statuesEnhancedGolemArmor,
            statuesSpearmanToughness, statuesArcherToughness,
            statuesGuardToughness, statuesEnhancedGuardToughness,
            statuesGolemToughness, statuesEnhancedGolemToughness,
            statuesSpearmanDamage, statuesArcherDamage,
            statuesGolemDamage, statuesEnhancedGolemDamage,
            statuesGolemHeavyDamageMultiplier, statuesGolemSpinDamageMultiplier,
            statuesGolemLaserPhaseOneDamage, statuesGolemLaserPhaseTwoDamage,
            sageStarfallTrueFraction, sageStarfallTrueBase,
            sageStarfallPoolFraction, sageStarfallPoolBase,
            sageBeamDamage;
    /**
     * Integer counts and tick windows, all assigned in the sage section. Seven of them accept 0.
     * Portal count, spirits per portal, boss tower count, projection count and projection hits
     * have a lower bound of 1.
     */
    public final IntValue sageSpiritPortalCount, sageSpiritPerPortal,
            sageBossTowerMaxActive, sageStatueMaxRegular, sageStatueMaxActive, sageCavalryMaxActive, sageGolemHalfHealthCount,
            sagePhaseOneInvulnerabilityTicks, sagePhaseTwoInvulnerabilityTicks,
            sageProjectionCount, sageProjectionHits, sageSpiritMaxActive;
    /**
     * Split by owner: the player tower values are defined under tower.player and the sage tower
     * values under tower.sage, and both sections reuse the same armor and toughness key names.
     */
    public final DoubleValue sageTowerAttackDamage, playerTowerArmor, sageTowerArmor, playerTowerToughness, sageTowerToughness;

    /**
     * Must be called with the builder at the level where entities should appear. Every push below
     * is matched by a pop, so the builder returns to that level when construction ends.
     */
    public EntitiesBalanceConfig(Builder b)
    {
        // Opens the outer section that holds every key below, including the servant attributes.
        // The last pop of the constructor closes it.
        b.push("entities");

        // Must run after the entities push and before crystal_spirit is opened. If the servant
        // config pushed without popping, crystal_spirit and every later section would nest inside
        // the servant section.
        this.playerServants = new PlayerServantAttributesConfig(b);

        // A comment given before push attaches to the section. The two strings become two comment
        // lines, English then Chinese, as in every comment call here.
        b.comment("--- Player Crystal Spirit ---", "--- 玩家晶灵 ---").push("crystal_spirit");
        // Default 8, lower bound 0. Because 0 is inside the range, turning new summons off is an
        // accepted setting rather than an out-of-range value.
        this.playerCrystalSpiritSummonLimit = b.comment("Maximum loaded, living crystal spirits owned by one player in the current dimension; 0 disables new summons.",
                "单名玩家在当前维度已加载存活晶灵的上限；0禁用玩家晶灵的新召唤。")
                .defineInRange("summonLimit", 8, 0, Integer.MAX_VALUE);
        // A single-segment push, so a single pop returns to entities.
        b.pop();

        // Holds boss damage, summon limits, base stats and damage-reduction tuning. Sage cavalry
        // and sage tower values are defined later, in the statue and tower sections.
        b.comment("--- sage ---", "--- 大贤者 ---").push("sage");

        // Every damage key uses 0 as its lower bound, so any attack can be set to deal nothing,
        // and ENTITY_DAMAGE_MAX as its upper bound.
        this.sagePhaseTwoMeteorDamage = b.comment("Phase-two small meteor base damage", "二阶段小流星基础伤害").defineInRange("phaseTwoMeteorDamage", 11.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sagePhaseTwoCorruptionDamage = b.comment("Phase-two corruption ray damage per hit", "二阶段侵蚀射线每次命中伤害").defineInRange("phaseTwoCorruptionDamage", 9.0D, 0.0D, ENTITY_DAMAGE_MAX);
        // Multipliers use a fixed ceiling of 2048.0 rather than the float limit. A value of 1.35
        // means 35 percent more than the base it scales.
        this.sageSlamFieldDamageMultiplier = b.comment("Crystal slam field damage multiplier", "晶击区域伤害倍率").defineInRange("slamFieldDamageMultiplier", 1.35D, 0.0D, 2048.0D);
        // The default 0.075 is far below 1, so at defaults this multiplier cuts damage to 7.5
        // percent: a base of 10 becomes 0.75.
        this.sageSlamDirectedDamageMultiplier = b.comment("Directed crystal core damage multiplier", "定向晶核伤害倍率").defineInRange("slamDirectedDamageMultiplier", 0.075D, 0.0D, 2048.0D);
        this.sageStellarDamage = b.comment("Stellar projectile base damage", "星列投射物基础伤害").defineInRange("stellarDamage", 11.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sageRayArrayDamage = b.comment("Sixfold ray damage per hit", "六重射线每次命中伤害").defineInRange("rayArrayDamage", 12.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sageCrystalSlamDamageMultiplier = b.comment("Crystal slam main damage multiplier", "晶击主体伤害倍率").defineInRange("crystalSlamDamageMultiplier", 1.35D, 0.0D, 2048.0D);
        this.sageCrystalSlamSplashDamage = b.comment("Crystal slam fragment base damage", "晶击碎片基础伤害").defineInRange("crystalSlamSplashDamage", 10.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sageBasicDamage = b.comment("Phase-one amethyst mother projectile base damage", "一阶段紫晶母弹基础伤害").defineInRange("basicDamage", 18.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sageBasicAmethystChildDamage = b.comment("Phase-one amethyst child projectile base damage", "一阶段紫晶子弹基础伤害").defineInRange("basicAmethystChildDamage", 16.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sageBasicAmethystFragmentDamage = b.comment("Phase-one amethyst fragment base damage", "一阶段紫晶碎片基础伤害").defineInRange("basicAmethystFragmentDamage", 12.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sageBasicAmethystMissileDamage = b.comment("Phase-one amethyst missile base damage", "一阶段紫晶飞弹基础伤害").defineInRange("basicAmethystMissileDamage", 20.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sagePhaseTwoBasicDamage = b.comment("Phase-two basic attack base damage", "二阶段普通攻击基础伤害").defineInRange("phaseTwoBasicDamage", 15.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sageBasicMotherDamage = b.comment("Smack-stone mother projectile base damage", "落石母弹基础伤害").defineInRange("basicMotherDamage", 12.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sageBasicChildDamage = b.comment("Smack-stone child projectile base damage", "落石子弹基础伤害").defineInRange("basicChildDamage", 5.7D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sageThunderstormDamage = b.comment("Thunderstorm base damage per hit", "雷暴每次命中基础伤害").defineInRange("thunderstormDamage", 8.0D, 0.0D, ENTITY_DAMAGE_MAX);
        // The health floor is 1.0 rather than 0, so no configured spirit can spawn without health.
        // Every health key in this constructor uses the same floor.
        this.sageBossSpiritHealth = b.comment("Initial health of Archsage-summoned crystal spirits.",
                "大贤者召唤的晶灵初始生命。").defineInRange("bossSpiritHealth", 12.0D, 1.0D, ENTITY_HEALTH_MAX);
        // Capped at 64, while the statue and cavalry limits use a 0 to 60 range.
        this.sageSpiritMaxActive = b.comment("Maximum active Archsage-owned crystal spirits, including unloaded and reserved leases; 0 disables new summons.",
                "大贤者拥有的活动晶灵上限，包含未加载与已预留名额；0禁用新召唤。")
                .defineInRange("spiritMaxActive", 12, 0, 64);
        // A fraction of the sage's own maximum health. At 0.07 and the default maxHealth of 300,
        // one absorption restores 21 health.
        this.sageSpiritAbsorptionHealFraction = b.comment("Archsage maximum-health fraction restored on crystal spirit absorption.",
                "大贤者吸收晶灵时，按自身最大生命回复的比例。").defineInRange("spiritAbsorptionHealFraction", 0.07D, 0.0D, 1.0D);
        // Chances are probabilities bounded to 0 to 1. At 0.25, on average one absorption in four
        // succeeds.
        this.sageSpiritAbsorptionLevelChance = b.comment("Chance to raise enhancement level on earth spirit absorption", "吸收晶灵提升强化等级的概率").defineInRange("spiritAbsorptionLevelChance", 0.25D, 0.0D, 1.0D);
        this.sageSpiritAbsorptionCleanseChance = b.comment("Chance to cleanse on earth spirit absorption", "吸收晶灵触发净化的概率").defineInRange("spiritAbsorptionCleanseChance", 0.5D, 0.0D, 1.0D);
        this.sageStatusProcChance = b.comment("Additional proc chance for applicable geomancy states", "适用大地状态的额外触发概率").defineInRange("statusProcChance", 0.5D, 0.0D, 1.0D);
        // Bounded to 1.0, so as a multiplier it can only lower or keep incoming damage, never
        // raise it.
        this.sageGolemDamageMultiplier = b.comment("Incoming Boss damage multiplier per active guard", "每名护卫为大贤者提供的承伤倍率").defineInRange("golemDamageMultiplier", 0.5D, 0.0D, 1.0D);
        // With ceilings of 3 portals and 2 spirits per portal, one summon asks for at most 3 × 2 =
        // 6 spirits. That fits under the default spiritMaxActive of 12.
        this.sageSpiritPortalCount = b.comment("Earth spirit portals per summon.", "每次晶灵召唤的传送门数量。").defineInRange("spiritPortalCount", 3, 1, 3);
        this.sageSpiritPerPortal = b.comment("Crystal spirits summoned per portal.", "每个传送门召唤的晶灵数量。").defineInRange("spiritPerPortal", 2, 1, 2);
        // Range 1 to 3 with default 3, so this limit can be lowered but never set above its
        // default or to 0.
        this.sageBossTowerMaxActive = b.comment("Maximum newly admitted Boss arcane towers.", "大贤者新建奥术之塔数量上限。").defineInRange("bossTowerMaxActive", 3, 1, 3);
        // The defaults agree with one another: 20 regular statues plus the 3 golem guards of
        // golemHalfHealthCount equal the total of 23 in statueMaxActive.
        this.sageStatueMaxRegular = b.comment("Maximum active regular statues owned by the Archsage, including unloaded and reserved leases; 0 disables new regular statues.", "大贤者普通石像活动上限，包含未加载与已预留名额；0禁用新增普通石像。").defineInRange("statueMaxRegular", 20, 0, 60);
        this.sageStatueMaxActive = b.comment("Total Archsage statue admission limit, including golem guards and unloaded or reserved leases; 0 disables all new statues.", "大贤者石像总召唤上限，含石傀儡、未加载与已预留名额；0禁用所有新增石像。").defineInRange("statueMaxActive", 23, 0, 60);
        this.sageCavalryMaxActive = b.comment("Maximum active Archsage cavalry; each scheduled cast summons up to two within this limit, and 0 disables new cavalry.", "大贤者活动骑兵上限；每次既有施法最多召唤两名且不超上限，0禁用新增。").defineInRange("cavalryMaxActive", 4, 0, 60);
        this.sageGolemHalfHealthCount = b.comment("Maximum active Archsage stone golem guards, including unloaded and reserved leases; 0 disables new golems.", "大贤者活动石傀儡护卫上限，包含未加载与已预留名额；0禁用新召唤。").defineInRange("golemHalfHealthCount", 3, 0, 60);
        // The base stats share the floors and ceilings of the other entities. Health runs from 1.0
        // to the float limit, and armor and toughness run from 0 to the double limit.
        this.sageMaxHealth = b.comment("Newborn Sage base health.", "大贤者新出生基础生命。")
                .defineInRange("maxHealth", 300.0D, 1.0D, ENTITY_HEALTH_MAX);
        this.sageArmor = b.comment("Newborn Sage base armor.", "大贤者新出生基础护甲。")
                .defineInRange("armor", 12.0D, 0.0D, ENTITY_ARMOR_MAX);
        this.sageToughness = b.comment("Newborn Sage base armor toughness.", "大贤者新出生基础护甲韧性。")
                .defineInRange("toughness", 8.0D, 0.0D, ENTITY_TOUGHNESS_MAX);
        this.sageAttackDamage = b.comment("Newborn Sage base attack damage.", "大贤者新出生基础攻击伤害。")
                .defineInRange("attackDamage", 8.0D, 0.0D, ENTITY_DAMAGE_MAX);
        // Caps are in health points per hit. At the default 30, a hit that would remove 50 health
        // removes only 30. 0 is inside the range.
        this.sagePhaseOneDamageCap = b.comment("Maximum health lost per hit in phase one, in health points.", "一阶段每次最终生命损失上限").defineInRange("phaseOneDamageCap", 30.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sagePhaseTwoDamageCap = b.comment("Maximum health lost per hit in phase two, in health points.", "二阶段每次最终生命损失上限").defineInRange("phaseTwoDamageCap", 20.0D, 0.0D, ENTITY_DAMAGE_MAX);
        // Ticks run at 20 per second, so 10 is half a second, the phase-two 15 is three quarters
        // of a second, and the 200 ceiling is ten seconds.
        this.sagePhaseOneInvulnerabilityTicks = b.comment("Phase-one Sage-owned post-hit invulnerability window, in ticks; 0 disables it.", "一阶段大贤者独立受击无敌帧，单位游戏刻；0关闭。")
                .defineInRange("phaseOneInvulnerabilityTicks", 10, 0, 200);
        this.sagePhaseTwoInvulnerabilityTicks = b.comment("Phase-two Sage-owned post-hit invulnerability window, in ticks; 0 disables it.", "二阶段大贤者独立受击无敌帧，单位游戏刻；0关闭。")
                .defineInRange("phaseTwoInvulnerabilityTicks", 15, 0, 200);
        // Reduction values are fractions from 0 to 1, so 0.15 means 15 percent.
        this.sageAdaptiveMaxBonus = b.comment("Sage adaptive max bonus; reduction values are fractions.", "二阶段自适应额外减伤上限").defineInRange("adaptiveMaxBonus", 0.15D, 0.0D, 1.0D);
        // The lower bound is 0.001 rather than 0, which keeps this cap above zero in every valid
        // config.
        this.sageAdaptivePressureCap = b.comment("Sage adaptive pressure cap; reduction values are fractions.", "自适应压力池上限（最大生命比例）").defineInRange("adaptivePressureCap", 0.2D, 0.001D, 1.0D);
        // Base and growth are separate keys for each phase. Phase one defaults to 0.15 and 0.15,
        // phase two to 0.2 and 0.2.
        this.sagePhaseOneReductionBase = b.comment("Sage phase one reduction base; reduction values are fractions.", "一阶段强化后的基础减伤比例").defineInRange("phaseOneReductionBase", 0.15D, 0.0D, 1.0D);
        this.sagePhaseOneReductionGrowth = b.comment("Sage phase one reduction growth; reduction values are fractions.", "一阶段等级1至5额外减伤增量").defineInRange("phaseOneReductionGrowth", 0.15D, 0.0D, 1.0D);
        this.sagePhaseTwoReductionBase = b.comment("Sage phase two reduction base; reduction values are fractions.", "二阶段基础减伤比例").defineInRange("phaseTwoReductionBase", 0.2D, 0.0D, 1.0D);
        this.sagePhaseTwoReductionGrowth = b.comment("Sage phase two reduction growth; reduction values are fractions.", "二阶段等级1至5额外减伤增量").defineInRange("phaseTwoReductionGrowth", 0.2D, 0.0D, 1.0D);
        // Count and hits are both limited to 1 to 3 with default 3, so they can only be lowered.
        this.sageProjectionCount = b.comment("Archsage projections summoned per formation.", "大贤者每次召唤的分身数量。").defineInRange("projectionCount", 3, 1, 3);
        this.sageProjectionHits = b.comment("Hits a new Archsage projection can withstand.", "大贤者新召唤分身可承受的命中次数。").defineInRange("projectionHits", 3, 1, 3);
        // Also floored at 0.001, so projection damage is never scaled all the way to zero. At 0.5,
        // a hit of 12 becomes 6.
        this.sageProjectionDamageScale = b.comment("Archsage projection damage multiplier.", "大贤者分身的伤害倍率。").defineInRange("projectionDamageScale", 0.5D, 0.001D, 1.0D);
        // Each starfall value pairs a fraction of maximum health with a fixed amount. The
        // fractions stay within 0 to 1, and the fixed parts use the damage ceiling.
        this.sageStarfallTrueFraction = b.comment("Boss Starfall main true damage maximum-health fraction", "大贤者星落主击真实伤害最大生命比例").defineInRange("starfallTrueFraction", 0.25D, 0.0D, 1.0D);
        this.sageStarfallTrueBase = b.comment("Boss Starfall main true damage fixed addition", "大贤者星落主击真实伤害固定值").defineInRange("starfallTrueBase", 8.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sageStarfallPoolFraction = b.comment("Boss Starfall pool true damage maximum-health fraction", "大贤者星落腐蚀池真实伤害最大生命比例").defineInRange("starfallPoolFraction", 0.05D, 0.0D, 1.0D);
        this.sageStarfallPoolBase = b.comment("Boss Starfall pool true damage fixed addition", "大贤者星落腐蚀池真实伤害固定值").defineInRange("starfallPoolBase", 1.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sageBeamDamage = b.comment("Phase-one ray damage per hit", "一阶段射线每次命中伤害").defineInRange("beamDamage", 8.0D, 0.0D, ENTITY_DAMAGE_MAX);
        // Closes sage and leaves the builder in entities for the statue sections.
        b.pop();

        // Keys such as health and damage repeat across statue sections. Each resolves to its own
        // path, such as entities.statues.spearman.health, so they do not clash.
        b.comment("--- Statue Spearman ---", "--- 长矛兵石像 ---").push("statues.spearman");
        this.statuesSpearmanHealth = b.comment("Spearman statue health.", "长矛兵石像生命。").defineInRange("health", 20.0D, 1.0D, ENTITY_HEALTH_MAX);
        // Key names mix plain forms like health and damage with prefixed ones like spearmanArmor.
        // Changing a string here changes where the value lives in the file.
        this.statuesEnhancedSpearmanDamage = b.comment("Enhanced spearman base attack damage.", "强化长矛兵石像基础攻击伤害。").defineInRange("enhancedDamage", 27.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.statuesSpearmanArmor = b.comment("spearman statue armor", "长矛兵石像的护甲。").defineInRange("spearmanArmor", 15D, 0.0D, ENTITY_ARMOR_MAX);
        this.statuesSpearmanToughness = b.comment("spearman statue toughness", "长矛兵石像的护甲韧性。").defineInRange("spearmanToughness", 5D, 0.0D, ENTITY_TOUGHNESS_MAX);
        this.statuesSpearmanDamage = b.comment("Spearman base attack damage.", "长矛兵石像基础攻击伤害。").defineInRange("damage", 13.5D, 0.0D, ENTITY_DAMAGE_MAX);
        // a dotted path pushes one level per segment
        b.pop(2);

        // Reopens statues with a dotted push after the previous pop(2), so archer sits beside
        // spearman in the same statues section.
        b.comment("--- Statue Archer ---", "--- 弓兵石像 ---").push("statues.archer");
        this.statuesArcherHealth = b.comment("Archer statue health.", "弓兵石像生命。").defineInRange("health", 20.0D, 1.0D, ENTITY_HEALTH_MAX);
        this.statuesArcherArmor = b.comment( "archer statue armor", "弓兵石像的护甲。").defineInRange("archerArmor", 10D, 0.0D, ENTITY_ARMOR_MAX);
        this.statuesArcherToughness = b.comment( "archer statue toughness", "弓兵石像的护甲韧性。").defineInRange("archerToughness", 5D, 0.0D, ENTITY_TOUGHNESS_MAX);
        this.statuesArcherDamage = b.comment("Base arrow damage.", "弓兵石像的基础箭伤。").defineInRange("arrowDamage", 5.0D, 0.0D, ENTITY_DAMAGE_MAX);
        b.pop(2);

        b.comment("--- Statue Shield Guard ---", "--- 盾卫石像 ---").push("statues.shield_guard");
        this.statuesGuardHealth = b.comment("Shield guard statue health.", "盾卫石像生命。").defineInRange("health", 20.0D, 1.0D, ENTITY_HEALTH_MAX);
        this.statuesGuardDamage = b.comment("Shield guard base attack damage.", "盾卫石像基础攻击伤害。").defineInRange("damage", 9.0D, 0.0D, ENTITY_DAMAGE_MAX);
        // Enhanced guard values sit beside the regular ones, and each enhanced default is higher:
        // health 30 against 20, armor 20 against 16, toughness 10 against 6.
        this.statuesEnhancedGuardHealth = b.comment("Enhanced shield guard health", "强化盾卫生命").defineInRange("enhancedGuardHealth", 30.0D, 1.0D, ENTITY_HEALTH_MAX);
        this.statuesGuardArmor = b.comment("guard statue armor", "盾卫石像的护甲。").defineInRange("guardArmor", 16D, 0.0D, ENTITY_ARMOR_MAX);
        this.statuesEnhancedGuardArmor = b.comment("enhancedGuard statue armor", "强化盾卫石像的护甲。").defineInRange("enhancedGuardArmor", 20D, 0.0D, ENTITY_ARMOR_MAX);
        this.statuesGuardToughness = b.comment("guard statue toughness", "盾卫石像的护甲韧性。").defineInRange("guardToughness", 6D, 0.0D, ENTITY_TOUGHNESS_MAX);
        this.statuesEnhancedGuardToughness = b.comment("enhancedGuard statue toughness", "强化盾卫石像的护甲韧性。").defineInRange("enhancedGuardToughness", 10D, 0.0D, ENTITY_TOUGHNESS_MAX);
        b.pop(2);

        // Golem health defaults of 80 and 100 are far above the 20 used by the other statue kinds,
        // and the enhanced golem is again higher in every stat.
        b.comment("--- Stone Golem ---", "--- 石傀儡 ---").push("statues.golem");
        this.statuesGolemHealth = b.comment("Regular stone golem health", "普通石傀儡生命").defineInRange("golemHealth", 80.0D, 1.0D, ENTITY_HEALTH_MAX);
        this.statuesEnhancedGolemHealth = b.comment("Enhanced stone golem health", "强化石傀儡生命").defineInRange("enhancedGolemHealth", 100.0D, 1.0D, ENTITY_HEALTH_MAX);
        this.statuesGolemArmor = b.comment("golem statue armor", "石傀儡的护甲。").defineInRange("golemArmor", 16D, 0.0D, ENTITY_ARMOR_MAX);
        this.statuesEnhancedGolemArmor = b.comment("enhancedGolem statue armor", "强化石傀儡的护甲。").defineInRange("enhancedGolemArmor", 18D, 0.0D, ENTITY_ARMOR_MAX);
        this.statuesGolemToughness = b.comment("golem statue toughness", "石傀儡的护甲韧性。").defineInRange("golemToughness", 8D, 0.0D, ENTITY_TOUGHNESS_MAX);
        this.statuesEnhancedGolemToughness = b.comment("enhancedGolem statue toughness", "强化石傀儡的护甲韧性。").defineInRange("enhancedGolemToughness", 12D, 0.0D, ENTITY_TOUGHNESS_MAX);
        this.statuesGolemDamage = b.comment("Stone golem base attack damage.", "石傀儡基础攻击伤害。").defineInRange("damage", 10.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.statuesEnhancedGolemDamage = b.comment("Enhanced stone golem base attack damage.", "强化石傀儡基础攻击伤害。").defineInRange("enhancedDamage", 13.0D, 0.0D, ENTITY_DAMAGE_MAX);
        // Heavy and spin attacks scale a base damage. At 1.5 and 0.6, a base of 10 gives 15 and 6.
        this.statuesGolemHeavyDamageMultiplier = b.comment("Golem heavy attack damage multiplier", "石傀儡重击伤害倍率").defineInRange("golemHeavyDamageMultiplier", 1.5D, 0.0D, 2048.0D);
        this.statuesGolemSpinDamageMultiplier = b.comment("Golem spin attack damage multiplier", "石傀儡旋转攻击伤害倍率").defineInRange("golemSpinDamageMultiplier", 0.6D, 0.0D, 2048.0D);
        this.statuesGolemLaserPhaseOneDamage = b.comment("Regular golem laser damage per hit", "普通石傀儡激光每次命中伤害").defineInRange("golemLaserPhaseOneDamage", 5.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.statuesGolemLaserPhaseTwoDamage = b.comment("Enhanced golem laser damage per hit", "强化石傀儡激光每次命中伤害").defineInRange("golemLaserPhaseTwoDamage", 7.5D, 0.0D, ENTITY_DAMAGE_MAX);
        b.pop(2);

        // Cavalry values live under statues.cavalry even though their fields carry the sage
        // prefix. The section header covers both sage-owned and ownerless cavalry.
        b.comment("--- cavalry ---", "--- 骑兵（大贤者与无主） ---").push("statues.cavalry");
        // Each rider and horse stat has a normal key and a phase-two key, and every phase-two
        // default is higher: rider health goes from 32 to 40, rider damage from 10 to 14.
        this.sageCavalryRiderHealth = b.comment("Normal cavalry rider health", "普通骑兵骑手生命").defineInRange("riderHealth", 32D, 1.0D, ENTITY_HEALTH_MAX);
        this.sageCavalryRiderPhaseTwoHealth = b.comment("Enhanced cavalry rider health", "强化骑兵骑手生命").defineInRange("riderPhaseTwoHealth", 40D, 1.0D, ENTITY_HEALTH_MAX);
        this.sageCavalryRiderDamage = b.comment("Normal cavalry rider attack damage", "普通骑兵骑手攻击伤害").defineInRange("riderDamage", 10.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sageCavalryRiderPhaseTwoDamage = b.comment("Enhanced cavalry rider attack damage", "强化骑兵骑手攻击伤害").defineInRange("riderPhaseTwoDamage", 14.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sageCavalryRiderArmor = b.comment("Normal cavalry rider armor", "普通骑兵骑手护甲").defineInRange("riderArmor", 12D, 0.0D, ENTITY_ARMOR_MAX);
        this.sageCavalryRiderPhaseTwoArmor = b.comment("Enhanced cavalry rider armor", "强化骑兵骑手护甲").defineInRange("riderPhaseTwoArmor", 16D, 0.0D, ENTITY_ARMOR_MAX);
        this.sageCavalryRiderToughness = b.comment("Normal cavalry rider armor toughness", "普通骑兵骑手护甲韧性").defineInRange("riderToughness", 6D, 0.0D, ENTITY_TOUGHNESS_MAX);
        this.sageCavalryRiderPhaseTwoToughness = b.comment("Enhanced cavalry rider armor toughness", "强化骑兵骑手护甲韧性").defineInRange("riderPhaseTwoToughness", 8D, 0.0D, ENTITY_TOUGHNESS_MAX);
        this.sageCavalryHorseHealth = b.comment("Normal cavalry mount health", "普通骑兵坐骑生命").defineInRange("horseHealth", 32D, 1.0D, ENTITY_HEALTH_MAX);
        this.sageCavalryHorsePhaseTwoHealth = b.comment("Enhanced cavalry mount health", "强化骑兵坐骑生命").defineInRange("horsePhaseTwoHealth", 40D, 1.0D, ENTITY_HEALTH_MAX);
        this.sageCavalryHorseArmor = b.comment("Normal cavalry mount armor", "普通骑兵坐骑护甲").defineInRange("horseArmor", 10D, 0.0D, ENTITY_ARMOR_MAX);
        this.sageCavalryHorsePhaseTwoArmor = b.comment("Enhanced cavalry mount armor", "强化骑兵坐骑护甲").defineInRange("horsePhaseTwoArmor", 14D, 0.0D, ENTITY_ARMOR_MAX);
        this.sageCavalryHorseToughness = b.comment("Normal cavalry mount armor toughness", "普通骑兵坐骑护甲韧性").defineInRange("horseToughness", 6D, 0.0D, ENTITY_TOUGHNESS_MAX);
        this.sageCavalryHorsePhaseTwoToughness = b.comment("Enhanced cavalry mount armor toughness", "强化骑兵坐骑护甲韧性").defineInRange("horsePhaseTwoToughness", 8D, 0.0D, ENTITY_TOUGHNESS_MAX);
        // A multiplier of at most 1.0. At 0.4, a frontal hit of 10 while guarding becomes 4.
        this.sageCavalryShieldFrontMultiplier = b.comment("Cavalry incoming damage multiplier from the front while guarding", "骑兵举盾时正面承伤倍率").defineInRange("shieldFrontMultiplier", 0.4D, 0.0D, 1.0D);
        b.pop(2);

        // Separate tower.player and tower.sage sections let both reuse the armor and toughness key
        // names without collision.
        b.comment("--- Player arcane tower ---", "--- 玩家奥术之塔 ---").push("tower.player");
        this.playerTowerSummonLimit = b.comment("Maximum active player-owned arcane towers; 0 disables new towers.", "玩家拥有的活动奥术之塔上限；0禁用新建奥术之塔。")
                .defineInRange("summonLimit", 4, 0, Integer.MAX_VALUE);
        this.playerTowerArmor = b.comment("Player arcane tower armor.", "玩家奥术之塔护甲。").defineInRange("armor", 12D, 0.0D, ENTITY_ARMOR_MAX);
        this.playerTowerToughness = b.comment("Player arcane tower armor toughness.",
                "玩家奥术之塔护甲韧性。").defineInRange("toughness", 4D, 0.0D, ENTITY_TOUGHNESS_MAX);
        b.pop(2);

        // Opened after the pop(2) that closed tower.player, so sage towers sit next to player
        // towers under the same tower section.
        b.comment("--- Archsage arcane tower ---", "--- 大贤者奥术之塔 ---").push("tower.sage");
        this.sageTowerCoreHealth = b.comment("Boss arcane tower core health", "大贤者奥术之塔核心生命").defineInRange("health", 100.0D, 1.0D, ENTITY_HEALTH_MAX);
        // At 0.015 and the default sage maxHealth of 300, one pulse restores up to 4.5 health.
        this.sageTowerHealFraction = b.comment("Maximum Boss health fraction restored per healing-tower pulse", "大贤者治疗塔每次治疗的最大生命比例").defineInRange("healFraction", 0.015D, 0.0D, 1.0D);
        this.sageTowerAttackDamage = b.comment("Boss arcane tower laser damage per hit", "大贤者奥术之塔激光每次命中伤害").defineInRange("attackDamage", 9.0D, 0.0D, ENTITY_DAMAGE_MAX);
        this.sageTowerArmor = b.comment("Archsage arcane tower armor.", "大贤者奥术之塔护甲。").defineInRange("armor", 12D, 0.0D, ENTITY_ARMOR_MAX);
        this.sageTowerToughness = b.comment("Archsage arcane tower armor toughness.",
                "大贤者奥术之塔护甲韧性。").defineInRange("toughness", 4D, 0.0D, ENTITY_TOUGHNESS_MAX);
        // Closes both sage and tower, returning the builder to entities.
        b.pop(2);
        // Closes entities, so the builder ends where it was when the constructor was called.
        // Without this pop, whatever the caller defines next would nest inside entities.
        b.pop();
    }
}
