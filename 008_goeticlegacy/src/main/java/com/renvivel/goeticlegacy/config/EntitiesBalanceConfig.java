/*
 * Defines the entity and boss balance section of a Forge config. The constructor walks a
 * ForgeConfigSpec.Builder: it opens an entities table, then nested tables for the Archsage, each
 * statue type, the stone golem, cavalry and the player and Archsage arcane towers, and defines one
 * bounded double or int entry in each. Each entry handle is stored in a public final field, which
 * other code reads once the spec built from the same builder is loaded. The builder tracks the
 * open table as a path stack, and every entry lands under whatever path is open when it is
 * defined. So the push and pop calls must stay balanced and in this order.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Entity and boss balance settings grouped by entity or boss family. Comments use dual Chinese/English lines.
 * 实体与 Boss 平衡按单位或 Boss 分组，注释采用中英双行格式。
 */
public final class EntitiesBalanceConfig {
    /**
     * Fields are declared in a different order from the one in which the constructor defines them,
     * and the TOML layout follows the define order, not this list. This one is defined in the
     * statues.shield_guard table. Because every field is final, Java requires exactly one
     * assignment in the constructor, so a new field without a matching define call does not
     * compile.
     */
    public final ForgeConfigSpec.DoubleValue statuesGuardDamage;
    public final ForgeConfigSpec.DoubleValue sagePhaseTwoMeteorDamage;
    public final ForgeConfigSpec.DoubleValue sagePhaseTwoCorruptionDamage;
    public final ForgeConfigSpec.DoubleValue sageSlamFieldDamageMultiplier;
    public final ForgeConfigSpec.DoubleValue sageSlamDirectedDamageMultiplier;
    public final ForgeConfigSpec.DoubleValue sageStellarDamage;
    public final ForgeConfigSpec.DoubleValue sageRayArrayDamage;
    public final ForgeConfigSpec.DoubleValue sageCrystalSlamDamageMultiplier;
    public final ForgeConfigSpec.DoubleValue sageCrystalSlamSplashDamage;
    public final ForgeConfigSpec.DoubleValue sageBasicDamage;
    public final ForgeConfigSpec.DoubleValue sageBasicAmethystChildDamage;
    public final ForgeConfigSpec.DoubleValue sageBasicAmethystFragmentDamage;
    public final ForgeConfigSpec.DoubleValue sageBasicAmethystMissileDamage;
    public final ForgeConfigSpec.DoubleValue sagePhaseTwoBasicDamage;
    public final ForgeConfigSpec.DoubleValue sageBasicMotherDamage;
    public final ForgeConfigSpec.DoubleValue sageBasicChildDamage;
    public final ForgeConfigSpec.DoubleValue sageThunderstormDamage;
    /**
     * Defined with a lower bound of 1.0 rather than 0.0, so the config cannot set a spirit's
     * starting health to zero.
     */
    public final ForgeConfigSpec.DoubleValue sageBossSpiritHealth;
    /**
     * The spirit absorption values from here to sageStatusProcChance are probabilities or
     * fractions, limited to the range 0 to 1 by their definitions.
     */
    public final ForgeConfigSpec.DoubleValue sageSpiritAbsorptionHealFraction;
    public final ForgeConfigSpec.DoubleValue sageSpiritAbsorptionLevelChance;
    public final ForgeConfigSpec.DoubleValue sageSpiritAbsorptionCleanseChance;
    public final ForgeConfigSpec.DoubleValue sageStatusProcChance;
    /**
     * Also limited to 0 to 1. Its key is golemDamageMultiplier, although its text describes a
     * per-guard incoming damage multiplier for the boss.
     */
    public final ForgeConfigSpec.DoubleValue sageGolemDamageMultiplier;
    /**
     * Defined in the tower.sage table under the key health, not in the sage table, despite the
     * sage prefix.
     */
    public final ForgeConfigSpec.DoubleValue sageTowerCoreHealth;
    public final ForgeConfigSpec.DoubleValue sageTowerHealFraction;
    /**
     * The sageCavalry fields are defined in the top-level cavalry table, whose Chinese header
     * marks it as shared by the player and the Archsage. They are not under sage.
     */
    public final ForgeConfigSpec.DoubleValue sageCavalryRiderHealth;
    public final ForgeConfigSpec.DoubleValue sageCavalryRiderPhaseTwoHealth;
    public final ForgeConfigSpec.DoubleValue sageCavalryRiderDamage;
    public final ForgeConfigSpec.DoubleValue sageCavalryRiderPhaseTwoDamage;
    public final ForgeConfigSpec.DoubleValue sageCavalryRiderArmor;
    public final ForgeConfigSpec.DoubleValue sageCavalryRiderPhaseTwoArmor;
    public final ForgeConfigSpec.DoubleValue sageCavalryRiderToughness;
    public final ForgeConfigSpec.DoubleValue sageCavalryRiderPhaseTwoToughness;
    public final ForgeConfigSpec.DoubleValue sageCavalryHorseHealth;
    public final ForgeConfigSpec.DoubleValue sageCavalryHorsePhaseTwoHealth;
    public final ForgeConfigSpec.DoubleValue sageCavalryHorseArmor;
    public final ForgeConfigSpec.DoubleValue sageCavalryHorsePhaseTwoArmor;
    public final ForgeConfigSpec.DoubleValue sageCavalryHorseToughness;
    public final ForgeConfigSpec.DoubleValue sageCavalryHorsePhaseTwoToughness;
    /**
     * Limited to 0 to 1, so guarding can reduce frontal damage but the config cannot raise it.
     */
    public final ForgeConfigSpec.DoubleValue sageCavalryShieldFrontMultiplier;
    /**
     * Each IntValue in this group has its maximum equal to its default. For example,
     * spiritPortalCount defaults to 3 with a range of 1 to 3, so editing the file can only keep or
     * lower these counts.
     */
    public final ForgeConfigSpec.IntValue sageSpiritPortalCount;
    public final ForgeConfigSpec.IntValue sageSpiritPerPortal;
    public final ForgeConfigSpec.IntValue sageBossTowerMaxActive;
    public final ForgeConfigSpec.IntValue sageGolemHalfHealthCount;
    /**
     * The sage base stats, from here to sageAttackDamage, are bounded 1 to 1024 for health, 0 to
     * 30 for armor and 0 to 20 for toughness. These match the well-known vanilla attribute
     * ceilings for max health, armor and armor toughness.
     */
    public final ForgeConfigSpec.DoubleValue sageMaxHealth;
    public final ForgeConfigSpec.DoubleValue sageArmor;
    public final ForgeConfigSpec.DoubleValue sageToughness;
    public final ForgeConfigSpec.DoubleValue sageAttackDamage;
    /**
     * Both damage caps are counted in health points, not as fractions, and are bounded 0 to 2048.
     * The phase-two default of 20 is lower than the phase-one default of 30.
     */
    public final ForgeConfigSpec.DoubleValue sagePhaseOneDamageCap;
    public final ForgeConfigSpec.DoubleValue sagePhaseTwoDamageCap;
    /**
     * sageAdaptivePressureCap has a minimum of 0.001 instead of 0, so the config cannot set it to
     * zero.
     */
    public final ForgeConfigSpec.DoubleValue sageAdaptiveMaxBonus;
    public final ForgeConfigSpec.DoubleValue sageAdaptivePressureCap;
    /**
     * The four reduction fields are fractions from 0 to 1. Per the Chinese text, each base is
     * paired with a growth value described as the extra reduction over levels 1 to 5.
     */
    public final ForgeConfigSpec.DoubleValue sagePhaseOneReductionBase;
    public final ForgeConfigSpec.DoubleValue sagePhaseOneReductionGrowth;
    public final ForgeConfigSpec.DoubleValue sagePhaseTwoReductionBase;
    public final ForgeConfigSpec.DoubleValue sagePhaseTwoReductionGrowth;
    /**
     * Count and hits are ints ranging 1 to 3 with default 3. The damage scale ranges 0.001 to 1,
     * so a projection's multiplier cannot be set to zero or above one.
     */
    public final ForgeConfigSpec.IntValue sageProjectionCount;
    public final ForgeConfigSpec.IntValue sageProjectionHits;
    public final ForgeConfigSpec.DoubleValue sageProjectionDamageScale;
    /**
     * The statue fields are spread over three tables, statues.spearman, statues.archer and
     * statues.shield_guard. The golem fields sit in a fourth, statues.golem.
     */
    public final ForgeConfigSpec.DoubleValue statuesEnhancedSpearmanDamage;
    public final ForgeConfigSpec.DoubleValue statuesSpearmanHealth;
    public final ForgeConfigSpec.DoubleValue statuesArcherHealth;
    public final ForgeConfigSpec.DoubleValue statuesGuardHealth;
    public final ForgeConfigSpec.DoubleValue statuesGolemHealth;
    public final ForgeConfigSpec.DoubleValue statuesEnhancedGolemHealth;
    public final ForgeConfigSpec.DoubleValue statuesEnhancedGuardHealth;
    public final ForgeConfigSpec.DoubleValue statuesSpearmanArmor;
    public final ForgeConfigSpec.DoubleValue statuesArcherArmor;
    public final ForgeConfigSpec.DoubleValue statuesGuardArmor;
    public final ForgeConfigSpec.DoubleValue statuesEnhancedGuardArmor;
    public final ForgeConfigSpec.DoubleValue statuesGolemArmor;
    public final ForgeConfigSpec.DoubleValue statuesEnhancedGolemArmor;
    public final ForgeConfigSpec.DoubleValue statuesSpearmanToughness;
    public final ForgeConfigSpec.DoubleValue statuesArcherToughness;
    public final ForgeConfigSpec.DoubleValue statuesGuardToughness;
    public final ForgeConfigSpec.DoubleValue statuesEnhancedGuardToughness;
    public final ForgeConfigSpec.DoubleValue statuesGolemToughness;
    public final ForgeConfigSpec.DoubleValue statuesEnhancedGolemToughness;
    public final ForgeConfigSpec.DoubleValue statuesSpearmanDamage;
    public final ForgeConfigSpec.DoubleValue statuesArcherDamage;
    public final ForgeConfigSpec.DoubleValue statuesGolemDamage;
    public final ForgeConfigSpec.DoubleValue statuesEnhancedGolemDamage;
    /**
     * The golem heavy and spin values are multipliers bounded 0 to 2048. The defaults are 1.5 for
     * heavy and 0.6 for spin, so spin scales damage down by default.
     */
    public final ForgeConfigSpec.DoubleValue statuesGolemHeavyDamageMultiplier;
    public final ForgeConfigSpec.DoubleValue statuesGolemSpinDamageMultiplier;
    public final ForgeConfigSpec.DoubleValue statuesGolemLaserPhaseOneDamage;
    public final ForgeConfigSpec.DoubleValue statuesGolemLaserPhaseTwoDamage;
    /**
     * Each Starfall effect has a pair: a fraction of maximum health bounded 0 to 1, and a fixed
     * amount bounded 0 to 2048. The pairs are the main hit (trueFraction, trueBase) and the pool
     * (poolFraction, poolBase).
     */
    public final ForgeConfigSpec.DoubleValue sageStarfallTrueFraction;
    public final ForgeConfigSpec.DoubleValue sageStarfallTrueBase;
    public final ForgeConfigSpec.DoubleValue sageStarfallPoolFraction;
    public final ForgeConfigSpec.DoubleValue sageStarfallPoolBase;
    public final ForgeConfigSpec.DoubleValue sageBeamDamage;
    public final ForgeConfigSpec.DoubleValue sageTowerAttackDamage;
    /**
     * The player and Archsage tower fields use the same keys, armor and toughness, in the separate
     * tables tower.player and tower.sage. Only the table path keeps them apart.
     */
    public final ForgeConfigSpec.DoubleValue playerTowerArmor;
    public final ForgeConfigSpec.DoubleValue sageTowerArmor;
    public final ForgeConfigSpec.DoubleValue playerTowerToughness;
    public final ForgeConfigSpec.DoubleValue sageTowerToughness;

    /**
     * Expects the builder at the depth where the entities table should appear, and leaves it at
     * that same depth. The pushes and pops balance: one for entities, one for sage and one for
     * cavalry, plus two for each dotted path, with every one undone by a matching pop.
     */
    public EntitiesBalanceConfig(ForgeConfigSpec.Builder builder) {
        // Every key below nests under this table, for example entities.sage.maxHealth or
        // entities.statues.golem.golemHealth.
        builder.push("entities");

        // A comment given just before push is attached by the builder to the table being opened,
        // not to an entry. Each section header in this constructor relies on that order.
        builder.comment("--- sage ---", "--- 大贤者 ---").push("sage");
        // Most damage entries in this table share the bounds 0 to 2048, so zero damage is allowed
        // and negative values are rejected by the range.
        this.sagePhaseTwoMeteorDamage = builder
                .comment("Phase-two small meteor base damage", "二阶段小流星基础伤害")
                .defineInRange("phaseTwoMeteorDamage", 11.0, 0.0, 2048.0);
        this.sagePhaseTwoCorruptionDamage = builder
                .comment("Phase-two corruption ray damage per hit", "二阶段侵蚀射线每次命中伤害")
                .defineInRange("phaseTwoCorruptionDamage", 9.0, 0.0, 2048.0);
        this.sageSlamFieldDamageMultiplier = builder
                .comment("Crystal slam field damage multiplier", "晶击区域伤害倍率")
                .defineInRange("slamFieldDamageMultiplier", 1.35, 0.0, 2048.0);
        // The default of 0.075 is far below the 1.35 used by the two other crystal slam
        // multipliers.
        this.sageSlamDirectedDamageMultiplier = builder
                .comment("Directed crystal core damage multiplier", "定向晶核伤害倍率")
                .defineInRange("slamDirectedDamageMultiplier", 0.075, 0.0, 2048.0);
        this.sageStellarDamage = builder
                .comment("Stellar projectile base damage", "星列投射物基础伤害")
                .defineInRange("stellarDamage", 11.0, 0.0, 2048.0);
        this.sageRayArrayDamage = builder
                .comment("Sixfold ray damage per hit", "六重射线每次命中伤害")
                .defineInRange("rayArrayDamage", 12.0, 0.0, 2048.0);
        this.sageCrystalSlamDamageMultiplier = builder
                .comment("Crystal slam main damage multiplier", "晶击主体伤害倍率")
                .defineInRange("crystalSlamDamageMultiplier", 1.35, 0.0, 2048.0);
        this.sageCrystalSlamSplashDamage = builder
                .comment("Crystal slam fragment base damage", "晶击碎片基础伤害")
                .defineInRange("crystalSlamSplashDamage", 10.0, 0.0, 2048.0);
        // The phase-one amethyst family (mother, child, fragment and missile) each gets its own
        // base damage entry. The mother projectile's key is just basicDamage.
        this.sageBasicDamage = builder
                .comment("Phase-one amethyst mother projectile base damage", "一阶段紫晶母弹基础伤害")
                .defineInRange("basicDamage", 18.0, 0.0, 2048.0);
        this.sageBasicAmethystChildDamage = builder
                .comment("Phase-one amethyst child projectile base damage", "一阶段紫晶子弹基础伤害")
                .defineInRange("basicAmethystChildDamage", 16.0, 0.0, 2048.0);
        this.sageBasicAmethystFragmentDamage = builder
                .comment("Phase-one amethyst fragment base damage", "一阶段紫晶碎片基础伤害")
                .defineInRange("basicAmethystFragmentDamage", 12.0, 0.0, 2048.0);
        this.sageBasicAmethystMissileDamage = builder
                .comment("Phase-one amethyst missile base damage", "一阶段紫晶飞弹基础伤害")
                .defineInRange("basicAmethystMissileDamage", 20.0, 0.0, 2048.0);
        this.sagePhaseTwoBasicDamage = builder
                .comment("Phase-two basic attack base damage", "二阶段普通攻击基础伤害")
                .defineInRange("phaseTwoBasicDamage", 15.0, 0.0, 2048.0);
        // Despite its key, basicMotherDamage is described as the falling-stone mother projectile.
        // It is separate from the amethyst mother entry above.
        this.sageBasicMotherDamage = builder
                .comment("Smack-stone mother projectile base damage", "落石母弹基础伤害")
                .defineInRange("basicMotherDamage", 12.0, 0.0, 2048.0);
        this.sageBasicChildDamage = builder
                .comment("Smack-stone child projectile base damage", "落石子弹基础伤害")
                .defineInRange("basicChildDamage", 5.7, 0.0, 2048.0);
        this.sageThunderstormDamage = builder
                .comment("Thunderstorm base damage per hit", "雷暴每次命中基础伤害")
                .defineInRange("thunderstormDamage", 8.0, 0.0, 2048.0);
        // The heal fraction defined next is a share of the boss's maximum health, bounded 0 to 1
        // with a default of 0.07.
        this.sageBossSpiritHealth = builder
                .comment("Initial health of Archsage-summoned crystal spirits.", "大贤者召唤的晶灵初始生命。")
                .defineInRange("bossSpiritHealth", 12.0, 1.0, 1024.0);
        this.sageSpiritAbsorptionHealFraction = builder
                .comment("Archsage maximum-health fraction restored on crystal spirit absorption.",
                        "大贤者吸收晶灵时，按自身最大生命回复的比例。")
                .defineInRange("spiritAbsorptionHealFraction", 0.07, 0.0, 1.0);
        this.sageSpiritAbsorptionLevelChance = builder
                .comment("Chance to raise enhancement level on earth spirit absorption", "吸收晶灵提升强化等级的概率")
                .defineInRange("spiritAbsorptionLevelChance", 0.25, 0.0, 1.0);
        this.sageSpiritAbsorptionCleanseChance = builder
                .comment("Chance to cleanse on earth spirit absorption", "吸收晶灵触发净化的概率")
                .defineInRange("spiritAbsorptionCleanseChance", 0.5, 0.0, 1.0);
        this.sageStatusProcChance = builder
                .comment("Additional proc chance for applicable geomancy states", "适用大地状态的额外触发概率")
                .defineInRange("statusProcChance", 0.5, 0.0, 1.0);
        this.sageGolemDamageMultiplier = builder
                .comment("Incoming Boss damage multiplier per active guard", "每名护卫为大贤者提供的承伤倍率")
                .defineInRange("golemDamageMultiplier", 0.5, 0.0, 1.0);
        // The four int entries from here down share the pattern of a minimum of 1 and a maximum
        // equal to the default.
        this.sageSpiritPortalCount = builder
                .comment("Earth spirit portals per summon.", "每次晶灵召唤的传送门数量。")
                .defineInRange("spiritPortalCount", 3, 1, 3);
        this.sageSpiritPerPortal = builder
                .comment("Crystal spirits summoned per portal.", "每个传送门召唤的晶灵数量。")
                .defineInRange("spiritPerPortal", 2, 1, 2);
        this.sageBossTowerMaxActive = builder
                .comment("Maximum newly admitted Boss arcane towers.", "大贤者新建奥术之塔数量上限。")
                .defineInRange("bossTowerMaxActive", 3, 1, 3);
        this.sageGolemHalfHealthCount = builder
                .comment("Stone golem guards admitted at half health.", "半血石傀儡护卫数量。")
                .defineInRange("golemHalfHealthCount", 2, 1, 2);
        // This and the next three entries describe base stats for a newly spawned Sage. Their
        // ranges follow the vanilla attribute ceilings, not the 2048 damage bound, except attack
        // damage.
        this.sageMaxHealth = builder
                .comment("Newborn Sage base health.", "大贤者新出生基础生命。")
                .defineInRange("maxHealth", 300.0, 1.0, 1024.0);
        this.sageArmor = builder
                .comment("Newborn Sage base armor.", "大贤者新出生基础护甲。")
                .defineInRange("armor", 12.0, 0.0, 30.0);
        this.sageToughness = builder
                .comment("Newborn Sage base armor toughness.", "大贤者新出生基础护甲韧性。")
                .defineInRange("toughness", 8.0, 0.0, 20.0);
        this.sageAttackDamage = builder
                .comment("Newborn Sage base attack damage.", "大贤者新出生基础攻击伤害。")
                .defineInRange("attackDamage", 8.0, 0.0, 2048.0);
        // The value is a ceiling on health lost per hit in phase one. A value of 0 passes the
        // range check.
        this.sagePhaseOneDamageCap = builder
                .comment("Maximum health lost per hit in phase one, in health points.", "一阶段每次最终生命损失上限")
                .defineInRange("phaseOneDamageCap", 30.0, 0.0, 2048.0);
        this.sagePhaseTwoDamageCap = builder
                .comment("Maximum health lost per hit in phase two, in health points.", "二阶段每次最终生命损失上限")
                .defineInRange("phaseTwoDamageCap", 20.0, 0.0, 2048.0);
        // Bounded 0 to 1. The Chinese text calls it the upper limit of extra adaptive reduction in
        // phase two.
        this.sageAdaptiveMaxBonus = builder
                .comment("Sage adaptive max bonus; reduction values are fractions.", "二阶段自适应额外减伤上限")
                .defineInRange("adaptiveMaxBonus", 0.15, 0.0, 1.0);
        // The lower bound of 0.001 keeps this pool cap above zero. Per the Chinese text, it is a
        // fraction of maximum health.
        this.sageAdaptivePressureCap = builder
                .comment("Sage adaptive pressure cap; reduction values are fractions.", "自适应压力池上限（最大生命比例）")
                .defineInRange("adaptivePressureCap", 0.20, 0.001, 1.0);
        // With both phase-one defaults at 0.15, the base and growth together reach 0.30. Both are
        // fractions limited to the range 0 to 1.
        this.sagePhaseOneReductionBase = builder
                .comment("Sage phase one reduction base; reduction values are fractions.", "一阶段强化后的基础减伤比例")
                .defineInRange("phaseOneReductionBase", 0.15, 0.0, 1.0);
        this.sagePhaseOneReductionGrowth = builder
                .comment("Sage phase one reduction growth; reduction values are fractions.", "一阶段等级1至5额外减伤增量")
                .defineInRange("phaseOneReductionGrowth", 0.15, 0.0, 1.0);
        // Phase-two base and growth both default to 0.20, which is higher than the phase-one pair.
        this.sagePhaseTwoReductionBase = builder
                .comment("Sage phase two reduction base; reduction values are fractions.", "二阶段基础减伤比例")
                .defineInRange("phaseTwoReductionBase", 0.20, 0.0, 1.0);
        this.sagePhaseTwoReductionGrowth = builder
                .comment("Sage phase two reduction growth; reduction values are fractions.", "二阶段等级1至5额外减伤增量")
                .defineInRange("phaseTwoReductionGrowth", 0.20, 0.0, 1.0);
        this.sageProjectionCount = builder
                .comment("Archsage projections summoned per formation.", "大贤者每次召唤的分身数量。")
                .defineInRange("projectionCount", 3, 1, 3);
        this.sageProjectionHits = builder
                .comment("Hits a new Archsage projection can withstand.", "大贤者新召唤分身可承受的命中次数。")
                .defineInRange("projectionHits", 3, 1, 3);
        // The only sage entry with a floor of 0.001 apart from adaptivePressureCap. A multiplier
        // of zero cannot be configured.
        this.sageProjectionDamageScale = builder
                .comment("Archsage projection damage multiplier.", "大贤者分身的伤害倍率。")
                .defineInRange("projectionDamageScale", 0.50, 0.001, 1.0);
        // The fraction default is 0.25 and the fixed part is 8.0. The pool entries below use 0.05
        // and 1.0.
        this.sageStarfallTrueFraction = builder
                .comment("Boss Starfall main true damage maximum-health fraction", "大贤者星落主击真实伤害最大生命比例")
                .defineInRange("starfallTrueFraction", 0.25, 0.0, 1.0);
        this.sageStarfallTrueBase = builder
                .comment("Boss Starfall main true damage fixed addition", "大贤者星落主击真实伤害固定值")
                .defineInRange("starfallTrueBase", 8.0, 0.0, 2048.0);
        this.sageStarfallPoolFraction = builder
                .comment("Boss Starfall pool true damage maximum-health fraction", "大贤者星落腐蚀池真实伤害最大生命比例")
                .defineInRange("starfallPoolFraction", 0.05, 0.0, 1.0);
        this.sageStarfallPoolBase = builder
                .comment("Boss Starfall pool true damage fixed addition", "大贤者星落腐蚀池真实伤害固定值")
                .defineInRange("starfallPoolBase", 1.0, 0.0, 2048.0);
        // Phase-one ray damage is in this table under the key beamDamage, separate from the
        // phase-two corruption ray entry near the top.
        this.sageBeamDamage = builder
                .comment("Phase-one ray damage per hit", "一阶段射线每次命中伤害")
                .defineInRange("beamDamage", 8.0, 0.0, 2048.0);
        // Closes only the sage level, returning to entities so that the next push starts from
        // there.
        builder.pop();

        // The builder splits a dotted path into levels, so "statues.spearman" opens two tables,
        // statues and spearman. That is why the matching pop below uses 2.
        builder.comment("--- Statue Spearman ---", "--- 长矛兵石像 ---").push("statues.spearman");
        // The key health is reused in several tables, and damage and enhancedDamage are reused as
        // well. Each key is unique only together with its table path, so renaming a table moves
        // every value under it in the file.
        this.statuesSpearmanHealth = builder
                .comment("Spearman statue health.", "长矛兵石像生命。")
                .defineInRange("health", 20.0, 1.0, 1024.0);
        // Statue attack damage entries allow up to 1,000,000, unlike the 2048 ceiling used for the
        // sage and golem multipliers.
        this.statuesEnhancedSpearmanDamage = builder
                .comment("Enhanced spearman base attack damage.", "强化长矛兵石像基础攻击伤害。")
                .defineInRange("enhancedDamage", 27.0, 0.0, 1_000_000.0);
        // Unlike health and damage, armor and toughness keys here carry a spearman prefix.
        this.statuesSpearmanArmor = builder
                .comment("spearman statue armor", "长矛兵石像的护甲。")
                .defineInRange("spearmanArmor", 15.0, 0.0, 30.0);
        this.statuesSpearmanToughness = builder
                .comment("spearman statue toughness", "长矛兵石像的护甲韧性。")
                .defineInRange("spearmanToughness", 5.0, 0.0, 20.0);
        this.statuesSpearmanDamage = builder
                .comment("Spearman base attack damage.", "长矛兵石像基础攻击伤害。")
                .defineInRange("damage", 13.5, 0.0, 1_000_000.0);
        // Pops both spearman and statues, back to entities. Popping only one would nest the next
        // dotted push inside statues, giving statues.statues.archer.
        builder.pop(2);
        // Re-enters the statues table from entities, so the archer values appear as
        // entities.statues.archer beside spearman.
        builder.comment("--- Statue Archer ---", "--- 弓兵石像 ---").push("statues.archer");
        this.statuesArcherHealth = builder
                .comment("Archer statue health.", "弓兵石像生命。")
                .defineInRange("health", 20.0, 1.0, 1024.0);
        this.statuesArcherArmor = builder
                .comment("archer statue armor", "弓兵石像的护甲。")
                .defineInRange("archerArmor", 10.0, 0.0, 30.0);
        this.statuesArcherToughness = builder
                .comment("archer statue toughness", "弓兵石像的护甲韧性。")
                .defineInRange("archerToughness", 5.0, 0.0, 20.0);
        // The key is arrowDamage rather than damage, unlike the other statue sections.
        this.statuesArcherDamage = builder
                .comment("Base arrow damage.", "弓兵石像的基础箭伤。")
                .defineInRange("arrowDamage", 5.0, 0.0, 1_000_000.0);
        // Same two-level pop as after the spearman section, needed because of the dotted push.
        builder.pop(2);
        builder.comment("--- Statue Shield Guard ---", "--- 盾卫石像 ---").push("statues.shield_guard");
        this.statuesGuardHealth = builder
                .comment("Shield guard statue health.", "盾卫石像生命。")
                .defineInRange("health", 20.0, 1.0, 1024.0);
        // Reuses the damage key also used by spearman and golem; they are told apart only by
        // table.
        this.statuesGuardDamage = builder
                .comment("Shield guard base attack damage.", "盾卫石像基础攻击伤害。")
                .defineInRange("damage", 9.0, 0.0, 1_000_000.0);
        // The enhanced guard's health uses the key enhancedGuardHealth, while the plain guard uses
        // health in the same table.
        this.statuesEnhancedGuardHealth = builder
                .comment("Enhanced shield guard health", "强化盾卫生命")
                .defineInRange("enhancedGuardHealth", 30.0, 1.0, 1024.0);
        this.statuesGuardArmor = builder
                .comment("guard statue armor", "盾卫石像的护甲。")
                .defineInRange("guardArmor", 16.0, 0.0, 30.0);
        // The enhanced guard's armor default of 20 is higher than the plain guard's 16. Both are
        // still capped at 30.
        this.statuesEnhancedGuardArmor = builder
                .comment("enhancedGuard statue armor", "强化盾卫石像的护甲。")
                .defineInRange("enhancedGuardArmor", 20.0, 0.0, 30.0);
        this.statuesGuardToughness = builder
                .comment("guard statue toughness", "盾卫石像的护甲韧性。")
                .defineInRange("guardToughness", 6.0, 0.0, 20.0);
        this.statuesEnhancedGuardToughness = builder
                .comment("enhancedGuard statue toughness", "强化盾卫石像的护甲韧性。")
                .defineInRange("enhancedGuardToughness", 10.0, 0.0, 20.0);
        // Returns to entities before the golem section opens its own dotted path.
        builder.pop(2);

        // Sits under statues like the three statue types, so the full path is
        // entities.statues.golem.
        builder.comment("--- Stone Golem ---", "--- 石傀儡 ---").push("statues.golem");
        // Regular and enhanced golem health use prefixed keys, golemHealth and
        // enhancedGolemHealth, rather than health.
        this.statuesGolemHealth = builder
                .comment("Regular stone golem health", "普通石傀儡生命")
                .defineInRange("golemHealth", 80.0, 1.0, 1024.0);
        this.statuesEnhancedGolemHealth = builder
                .comment("Enhanced stone golem health", "强化石傀儡生命")
                .defineInRange("enhancedGolemHealth", 100.0, 1.0, 1024.0);
        this.statuesGolemArmor = builder
                .comment("golem statue armor", "石傀儡的护甲。")
                .defineInRange("golemArmor", 16.0, 0.0, 30.0);
        this.statuesEnhancedGolemArmor = builder
                .comment("enhancedGolem statue armor", "强化石傀儡的护甲。")
                .defineInRange("enhancedGolemArmor", 18.0, 0.0, 30.0);
        this.statuesGolemToughness = builder
                .comment("golem statue toughness", "石傀儡的护甲韧性。")
                .defineInRange("golemToughness", 8.0, 0.0, 20.0);
        this.statuesEnhancedGolemToughness = builder
                .comment("enhancedGolem statue toughness", "强化石傀儡的护甲韧性。")
                .defineInRange("enhancedGolemToughness", 12.0, 0.0, 20.0);
        // Damage and enhancedDamage here reuse keys from the spearman table, and the separate
        // golem path keeps them distinct.
        this.statuesGolemDamage = builder
                .comment("Stone golem base attack damage.", "石傀儡基础攻击伤害。")
                .defineInRange("damage", 10.0, 0.0, 1_000_000.0);
        this.statuesEnhancedGolemDamage = builder
                .comment("Enhanced stone golem base attack damage.", "强化石傀儡基础攻击伤害。")
                .defineInRange("enhancedDamage", 13.0, 0.0, 1_000_000.0);
        this.statuesGolemHeavyDamageMultiplier = builder
                .comment("Golem heavy attack damage multiplier", "石傀儡重击伤害倍率")
                .defineInRange("golemHeavyDamageMultiplier", 1.5, 0.0, 2048.0);
        this.statuesGolemSpinDamageMultiplier = builder
                .comment("Golem spin attack damage multiplier", "石傀儡旋转攻击伤害倍率")
                .defineInRange("golemSpinDamageMultiplier", 0.6, 0.0, 2048.0);
        // The two laser entries are fixed per-hit amounts bounded 0 to 2048, not multipliers.
        this.statuesGolemLaserPhaseOneDamage = builder
                .comment("Regular golem laser damage per hit", "普通石傀儡激光每次命中伤害")
                .defineInRange("golemLaserPhaseOneDamage", 5.0, 0.0, 2048.0);
        this.statuesGolemLaserPhaseTwoDamage = builder
                .comment("Enhanced golem laser damage per hit", "强化石傀儡激光每次命中伤害")
                .defineInRange("golemLaserPhaseTwoDamage", 7.5, 0.0, 2048.0);
        // Two-level pop back to entities. The cavalry section that follows is not under statues.
        builder.pop(2);
        // A single-level push, so the matching pop below takes no count.
        builder.comment("--- cavalry ---", "--- 骑兵（玩家与大贤者共用） ---").push("cavalry");

        // Each cavalry stat has a normal and a PhaseTwo entry. The Chinese text labels the
        // PhaseTwo values as the enhanced variant.
        this.sageCavalryRiderHealth = builder
                .comment("Normal cavalry rider health", "普通骑兵骑手生命")
                .defineInRange("riderHealth", 32.0, 1.0, 1024.0);
        this.sageCavalryRiderPhaseTwoHealth = builder
                .comment("Enhanced cavalry rider health", "强化骑兵骑手生命")
                .defineInRange("riderPhaseTwoHealth", 40.0, 1.0, 1024.0);
        this.sageCavalryRiderDamage = builder
                .comment("Normal cavalry rider attack damage", "普通骑兵骑手攻击伤害")
                .defineInRange("riderDamage", 10.0, 0.0, 2048.0);
        this.sageCavalryRiderPhaseTwoDamage = builder
                .comment("Enhanced cavalry rider attack damage", "强化骑兵骑手攻击伤害")
                .defineInRange("riderPhaseTwoDamage", 14.0, 0.0, 2048.0);
        this.sageCavalryRiderArmor = builder
                .comment("Normal cavalry rider armor", "普通骑兵骑手护甲")
                .defineInRange("riderArmor", 12.0, 0.0, 30.0);
        this.sageCavalryRiderPhaseTwoArmor = builder
                .comment("Enhanced cavalry rider armor", "强化骑兵骑手护甲")
                .defineInRange("riderPhaseTwoArmor", 16.0, 0.0, 30.0);
        this.sageCavalryRiderToughness = builder
                .comment("Normal cavalry rider armor toughness", "普通骑兵骑手护甲韧性")
                .defineInRange("riderToughness", 6.0, 0.0, 20.0);
        this.sageCavalryRiderPhaseTwoToughness = builder
                .comment("Enhanced cavalry rider armor toughness", "强化骑兵骑手护甲韧性")
                .defineInRange("riderPhaseTwoToughness", 8.0, 0.0, 20.0);
        // The mount's entries mirror the rider's, with the same health defaults of 32 and 40 but
        // lower armor defaults.
        this.sageCavalryHorseHealth = builder
                .comment("Normal cavalry mount health", "普通骑兵坐骑生命")
                .defineInRange("horseHealth", 32.0, 1.0, 1024.0);
        this.sageCavalryHorsePhaseTwoHealth = builder
                .comment("Enhanced cavalry mount health", "强化骑兵坐骑生命")
                .defineInRange("horsePhaseTwoHealth", 40.0, 1.0, 1024.0);
        this.sageCavalryHorseArmor = builder
                .comment("Normal cavalry mount armor", "普通骑兵坐骑护甲")
                .defineInRange("horseArmor", 10.0, 0.0, 30.0);
        this.sageCavalryHorsePhaseTwoArmor = builder
                .comment("Enhanced cavalry mount armor", "强化骑兵坐骑护甲")
                .defineInRange("horsePhaseTwoArmor", 14.0, 0.0, 30.0);
        this.sageCavalryHorseToughness = builder
                .comment("Normal cavalry mount armor toughness", "普通骑兵坐骑护甲韧性")
                .defineInRange("horseToughness", 6.0, 0.0, 20.0);
        this.sageCavalryHorsePhaseTwoToughness = builder
                .comment("Enhanced cavalry mount armor toughness", "强化骑兵坐骑护甲韧性")
                .defineInRange("horsePhaseTwoToughness", 8.0, 0.0, 20.0);
        // Bounded 0 to 1, with a default of 0.4 for frontal damage taken while guarding.
        this.sageCavalryShieldFrontMultiplier = builder
                .comment("Cavalry incoming damage multiplier from the front while guarding", "骑兵举盾时正面承伤倍率")
                .defineInRange("shieldFrontMultiplier", 0.4, 0.0, 1.0);
        // Closes cavalry only, returning to entities.
        builder.pop();

        // Opens two levels, tower and player, so the pop after the two entries uses 2.
        builder.comment("--- Player arcane tower ---", "--- 玩家奥术之塔 ---").push("tower.player");
        this.playerTowerArmor = builder
                .comment("Player arcane tower armor.", "玩家奥术之塔护甲。")
                .defineInRange("armor", 12.0, 0.0, 30.0);
        this.playerTowerToughness = builder
                .comment("Player arcane tower armor toughness.", "玩家奥术之塔护甲韧性。")
                .defineInRange("toughness", 4.0, 0.0, 20.0);
        // Returns to entities before reopening tower for the Archsage. Both tower tables then
        // share the parent tower.
        builder.pop(2);
        // Keys armor and toughness repeat the player tower's keys, kept apart only by the sage
        // level.
        builder.comment("--- Archsage arcane tower ---", "--- 大贤者奥术之塔 ---").push("tower.sage");
        this.sageTowerCoreHealth = builder
                .comment("Boss arcane tower core health", "大贤者奥术之塔核心生命")
                .defineInRange("health", 100.0, 1.0, 1024.0);
        // A fraction from 0 to 1 of the boss's maximum health per pulse, with a default of 0.015.
        this.sageTowerHealFraction = builder
                .comment("Maximum Boss health fraction restored per healing-tower pulse", "大贤者治疗塔每次治疗的最大生命比例")
                .defineInRange("healFraction", 0.015, 0.0, 1.0);
        this.sageTowerAttackDamage = builder
                .comment("Boss arcane tower laser damage per hit", "大贤者奥术之塔激光每次命中伤害")
                .defineInRange("attackDamage", 9.0, 0.0, 2048.0);
        this.sageTowerArmor = builder
                .comment("Archsage arcane tower armor.", "大贤者奥术之塔护甲。")
                .defineInRange("armor", 12.0, 0.0, 30.0);
        this.sageTowerToughness = builder
                .comment("Archsage arcane tower armor toughness.", "大贤者奥术之塔护甲韧性。")
                .defineInRange("toughness", 4.0, 0.0, 20.0);
        // Pops sage and tower, returning to entities.
        builder.pop(2);
        // Closes entities, leaving the builder at the depth the constructor received it.
        builder.pop();
    }
}
