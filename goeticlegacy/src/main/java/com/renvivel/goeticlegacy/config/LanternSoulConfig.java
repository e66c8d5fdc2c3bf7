/*
 * Defines the balance settings for lantern souls and the lantern base as Forge config values,
 * registering each with a default, bounds and a two-language description on a
 * ForgeConfigSpec.Builder passed to the constructor. The public final fields are the handles
 * through which current values are read once the spec built from that builder is loaded. The
 * constructor handles the souls in a fixed order: it opens one lantern_souls.<soul> section per
 * soul, defines that soul's entries, then closes the section. That order of calls sets the layout
 * of the written config file.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Balance values for lantern souls and the lantern base.
 */
public final class LanternSoulConfig {

    /**
     * Offhand attack bonus fraction, bounded 0.0 to 100.0 with default 0.25. Its description
     * states that 0 disables the bonus. It is defined in the offhand section beside
     * offhandWaneEnabled and offhandSoulMultiplier.
     */
    public final ForgeConfigSpec.DoubleValue offhandAttackDamageBonus;

    /**
     * Ordinary brood servant damage fraction, default 0.75 within 0 to 100. The Night Cube
     * counterpart broodCorrectedDamage defaults to 1.0, a rise of 0.25.
     */
    public final ForgeConfigSpec.DoubleValue broodDamage;

    public final ForgeConfigSpec.DoubleValue broodCorrectedDamage;

    /**
     * Ordinary brood servant health fraction, default 0.25. broodCorrectedHealth defaults to 0.5,
     * twice the ordinary value.
     */
    public final ForgeConfigSpec.DoubleValue broodHealth;

    public final ForgeConfigSpec.DoubleValue broodCorrectedHealth;

    /**
     * Shared by the five school souls. The damage fractions are 0.5 ordinary and 0.75 corrected
     * and accept up to 100.0, while the resistance pair below is capped at 1.0.
     */
    public final ForgeConfigSpec.DoubleValue schoolDamage;

    public final ForgeConfigSpec.DoubleValue schoolCorrectedDamage;

    /**
     * Resistance fraction bounded 0.0 to 1.0, default 0.25 ordinary and 0.5 corrected, so
     * validation never lets it pass 1.0.
     */
    public final ForgeConfigSpec.DoubleValue schoolResistance;

    public final ForgeConfigSpec.DoubleValue schoolCorrectedResistance;

    /**
     * Generic soul inheritance ratios: health 0.05 ordinary and 0.1 corrected, combat 0.25 and
     * 0.5. For example, a captured base health of 100 gives 5 or 10. All four accept up to 100.0,
     * so a ratio above 1.0 passes validation.
     */
    public final ForgeConfigSpec.DoubleValue genericHealthRatio;

    public final ForgeConfigSpec.DoubleValue genericCorrectedHealthRatio;

    public final ForgeConfigSpec.DoubleValue genericCombatRatio;

    public final ForgeConfigSpec.DoubleValue genericCorrectedCombatRatio;

    /**
     * Lantern item cooldown set by a successful Crone active use. The default of 1800 ticks is 90
     * seconds at the standard 20 ticks per second, and the bounds run from 1 to 72000 ticks (one
     * hour).
     */
    public final ForgeConfigSpec.IntValue croneCooldownTicks;

    /**
     * Redstone Golem pairs (ordinary, corrected): health fraction 0.4 and 0.8, damage fraction
     * 0.25 and 0.4, flat armor 6 and 12, flat toughness 4 and 8. Health and damage are fractions
     * up to 100, while armor and toughness are flat amounts up to 10000.0.
     */
    public final ForgeConfigSpec.DoubleValue redstoneHealth;

    public final ForgeConfigSpec.DoubleValue redstoneCorrectedHealth;

    public final ForgeConfigSpec.DoubleValue redstoneDamage;

    public final ForgeConfigSpec.DoubleValue redstoneCorrectedDamage;

    public final ForgeConfigSpec.DoubleValue redstoneArmor;

    public final ForgeConfigSpec.DoubleValue redstoneCorrectedArmor;

    public final ForgeConfigSpec.DoubleValue redstoneToughness;

    public final ForgeConfigSpec.DoubleValue redstoneCorrectedToughness;

    /**
     * Monstrosity armor and toughness multiplier additions, each defaulting to 0.25. This soul has
     * no corrected armor values; its only corrected setting is the bomb count.
     */
    public final ForgeConfigSpec.DoubleValue monstrosityArmor;

    public final ForgeConfigSpec.DoubleValue monstrosityToughness;

    /**
     * Outgoing explosion multiplier, default 2.0 and up to 100. The incoming counterpart
     * monstrosityExplosionTaken is limited to 0.0 through 1.0. Applied as the multiplier its
     * description names, 20 incoming explosion damage becomes 5 at the default 0.25.
     */
    public final ForgeConfigSpec.DoubleValue monstrosityExplosionDamage;

    public final ForgeConfigSpec.DoubleValue monstrosityExplosionTaken;

    /**
     * Default 1200 ticks, which is 60 seconds. Like every soul cooldown here, the lower bound is 1
     * tick.
     */
    public final ForgeConfigSpec.IntValue monstrosityCooldownTicks;

    /**
     * Bomb counts are 3 ordinary and 5 corrected. Both share the bounds 1 to 16, so neither can be
     * set to 0.
     */
    public final ForgeConfigSpec.IntValue monstrosityBombCount;

    public final ForgeConfigSpec.IntValue monstrosityCorrectedBombCount;

    /**
     * Breath multiplier, 1.5 ordinary and 2.0 corrected (dragonCorrectedBreathMultiplier). Both
     * are bounded 0.0 to 16.0, a tighter cap than the arrow, explosion and Vizier attack
     * multipliers, which accept up to 100.
     */
    public final ForgeConfigSpec.DoubleValue dragonBreathMultiplier;

    /**
     * Incoming multiplier while casting, 0.5 ordinary and 0.4 corrected
     * (vizierCorrectedCastTaken), both within 0.0 to 1.0. As plain multipliers they turn 10
     * incoming damage into 5 or 4.
     */
    public final ForgeConfigSpec.DoubleValue vizierCastTaken;

    public final ForgeConfigSpec.DoubleValue vizierCorrectedShadowTaken;

    /**
     * Apostle incoming multipliers: 0.5 in the Nether and 0.85 during the active title
     * (apostleTitleTaken). Both are limited to 0.0 through 1.0.
     */
    public final ForgeConfigSpec.DoubleValue apostleNetherTaken;

    /**
     * Arrow multiplier, default 2.0 with bounds 0.0 to 100.0. A value of 0 passes validation.
     */
    public final ForgeConfigSpec.DoubleValue apostleArrowMultiplier;

    public final ForgeConfigSpec.DoubleValue apostleTitleTaken;

    public final ForgeConfigSpec.DoubleValue dragonCorrectedBreathMultiplier;

    public final ForgeConfigSpec.DoubleValue vizierCorrectedCastTaken;

    /**
     * The flight window defaults to 400 ticks (20 seconds), which is also its maximum, so it can
     * only be shortened. The flight cooldown defaults to 1200 ticks and the dash cooldown to 40
     * ticks (2 seconds); both allow up to 72000.
     */
    public final ForgeConfigSpec.IntValue dragonFlightDurationTicks;

    public final ForgeConfigSpec.IntValue dragonCooldownTicks;

    public final ForgeConfigSpec.IntValue dragonDashCooldownTicks;

    /**
     * Active-shield ranged multiplier, 0.4 ordinary and 0.2 corrected. The descriptions state that
     * it replaces the passive ranged multiplier (0.6 or 0.4) rather than multiplying with it. So
     * 10 ranged damage becomes 4 during the ordinary shield, not 2.4.
     */
    public final ForgeConfigSpec.DoubleValue witherTaken;

    public final ForgeConfigSpec.DoubleValue witherCorrectedTaken;

    public final ForgeConfigSpec.DoubleValue witherRangedTaken;

    public final ForgeConfigSpec.DoubleValue witherCorrectedRangedTaken;

    /**
     * Shield cooldown defaults to 600 ticks (30 seconds). The shield windows are 100 ordinary and
     * 200 corrected, and both share the maximum of 200.
     */
    public final ForgeConfigSpec.IntValue witherShieldCooldownTicks;

    public final ForgeConfigSpec.IntValue witherShieldDurationTicks;

    public final ForgeConfigSpec.IntValue witherCorrectedShieldDurationTicks;

    /**
     * New projection summon cooldown, default 3600 ticks (3 minutes). The lower bound is 0, unlike
     * the soul cooldowns, which start at 1. Its description says a longer cooldown already running
     * is kept.
     */
    public final ForgeConfigSpec.IntValue projectionSummonCooldownTicks;

    /**
     * Extra ticks added on top of the base projection cooldown. The default is 1200 for a
     * projection false death and 12000 (10 minutes) for near-death protection of the contracted
     * body, each bounded 0 to 72000.
     */
    public final ForgeConfigSpec.IntValue projectionDeathExtraTicks;

    public final ForgeConfigSpec.IntValue projectionBodyDeathExtraTicks;

    /**
     * Cooldown after the contract blocks a lethal hit, default 2400 ticks, which is 2 minutes.
     */
    public final ForgeConfigSpec.IntValue projectionGuardCooldownTicks;

    /**
     * Its description gives the removed share as projection health fraction times this value, with
     * at least 1 tick left. With 1000 ticks remaining, half health and the default 0.95, 475 ticks
     * go and 525 remain. At full health, 950 go and 50 remain.
     */
    public final ForgeConfigSpec.DoubleValue projectionRecallMaxReduction;

    /**
     * Projection inheritance ratios, 0.75 ordinary and 1.0 corrected, both bounded 0.01 to 1.0.
     * Zero fails validation, and the corrected default is already the maximum.
     */
    public final ForgeConfigSpec.DoubleValue contractCorrectedProjectionRatio;

    public final ForgeConfigSpec.DoubleValue contractProjectionRatio;

    /**
     * Lifetime of new tormentors and ordinary shadows: the default and maximum are both 600 ticks
     * (30 seconds). Corrected shadows instead use vizierCorrectedShadowLifetimeTicks, whose
     * default and maximum are both 900.
     */
    public final ForgeConfigSpec.IntValue vizierLifetimeTicks;

    public final ForgeConfigSpec.IntValue vizierCorrectedShadowLifetimeTicks;

    /**
     * The passive summon cooldown of 200 ticks (10 seconds) is separate from the active cooldown
     * vizierCooldownTicks, which defaults to 1200.
     */
    public final ForgeConfigSpec.IntValue vizierPassiveCooldownTicks;

    public final ForgeConfigSpec.IntValue vizierCooldownTicks;

    /**
     * Tormentor caps are 4 ordinary and 6 corrected. Both are bounded 1 to 16, so the cap is never
     * 0.
     */
    public final ForgeConfigSpec.IntValue vizierMaxTormentors;

    public final ForgeConfigSpec.IntValue vizierCorrectedMaxTormentors;

    /**
     * Only the corrected Vizier form has an attack multiplier, default 1.25 and up to 100.0. The
     * ordinary form has no matching entry.
     */
    public final ForgeConfigSpec.DoubleValue vizierCorrectedAttackMultiplier;

    /**
     * Fraction of the recorded tormentor health that heals the owner when a summon dies in combat.
     * With a recorded 40 health and the default 0.25, the owner heals 10.
     */
    public final ForgeConfigSpec.DoubleValue vizierDeathHealFraction;

    /**
     * Incoming magic multipliers: 0.15 without the witch robe and 0.5 with it
     * (croneRobeMagicTaken), both within 0.0 to 1.0.
     */
    public final ForgeConfigSpec.DoubleValue croneMagicTaken;

    public final ForgeConfigSpec.DoubleValue croneRobeMagicTaken;

    /**
     * Probability from 0 to 1, default 0.5. It is the first entry under the Crone section's Night
     * Cube heading, followed by croneDrinkSpeedMultiplier.
     */
    public final ForgeConfigSpec.DoubleValue croneBrewRetentionChance;

    /**
     * Drinking speed multiplier, default 1.5. The lower bound is 0.01 rather than 0.0, so
     * validated values are always positive.
     */
    public final ForgeConfigSpec.DoubleValue croneDrinkSpeedMultiplier;

    /**
     * Reflection chance defaults to 0.5. The separate reflection cooldown
     * croneReflectCooldownTicks defaults to 100 ticks (5 seconds).
     */
    public final ForgeConfigSpec.DoubleValue croneReflectChance;

    public final ForgeConfigSpec.IntValue croneReflectCooldownTicks;

    public final ForgeConfigSpec.DoubleValue croneThrowSpeedMultiplier;

    /**
     * Guard charges default to 5 within 0 to 64. They are used inside a guard window of 1200 ticks
     * (60 seconds) by default.
     */
    public final ForgeConfigSpec.IntValue ministerGuardCharges;

    public final ForgeConfigSpec.IntValue ministerGuardWindowTicks;

    /**
     * Healing is 0.05 of damage dealt, so a 20-damage hit heals 1. watcherMaxHealthDamage adds
     * 0.02 of the target's maximum health, which is 2 extra against a 100-health target.
     */
    public final ForgeConfigSpec.DoubleValue watcherHealFraction;

    /**
     * Chance per hit to apply or stack Void Erosion, 0.0 to 1.0 with default 0.5.
     */
    public final ForgeConfigSpec.DoubleValue watcherSappedChance;

    public final ForgeConfigSpec.DoubleValue watcherMaxHealthDamage;

    /**
     * The storm window defaults to 160 ticks (8 seconds), which is also its maximum.
     */
    public final ForgeConfigSpec.IntValue watcherStormDurationTicks;

    /**
     * Storm radius in whole blocks, since these are IntValues. It is 12 ordinary and 16 corrected,
     * and both are bounded 1 to 16.
     */
    public final ForgeConfigSpec.IntValue watcherStormRadius;

    public final ForgeConfigSpec.IntValue watcherCorrectedStormRadius;

    public final ForgeConfigSpec.IntValue watcherStormCooldownTicks;

    /**
     * Flat base bolt damage, default 6.0 within 0.0 to 10000.0.
     */
    public final ForgeConfigSpec.DoubleValue watcherBoltDamage;

    /**
     * Active cooldown defaults are 1200 ticks for heresiarch, 2400 for redstone, and 1800 each for
     * brood and minister. All are bounded 1 to 72000.
     */
    public final ForgeConfigSpec.IntValue heresiarchCooldownTicks;

    public final ForgeConfigSpec.IntValue redstoneCooldownTicks;

    public final ForgeConfigSpec.IntValue broodCooldownTicks;

    public final ForgeConfigSpec.IntValue ministerCooldownTicks;

    /**
     * New summon lifetimes: heresiarch 400 ordinary and 800 corrected (maximum 800), redstone 900
     * and 1200 (maximum 1200). Brood and minister default to 800 with a maximum of 1200 and have
     * no corrected entry.
     */
    public final ForgeConfigSpec.IntValue heresiarchSummonLifetimeTicks;

    public final ForgeConfigSpec.IntValue heresiarchCorrectedSummonLifetimeTicks;

    public final ForgeConfigSpec.IntValue redstoneSummonLifetimeTicks;

    public final ForgeConfigSpec.IntValue redstoneCorrectedSummonLifetimeTicks;

    public final ForgeConfigSpec.IntValue broodSummonLifetimeTicks;

    public final ForgeConfigSpec.IntValue ministerSummonLifetimeTicks;

    /**
     * Minister summon counts per unit type, each 0 to 8. The defaults are 3, 3, 2, 1, 2 and 1,
     * giving 12 units in all, and the range allows 0 for any type.
     */
    public final ForgeConfigSpec.IntValue ministerPillagerCount;

    public final ForgeConfigSpec.IntValue ministerVindicatorCount;

    public final ForgeConfigSpec.IntValue ministerPikerCount;

    public final ForgeConfigSpec.IntValue ministerCryologerCount;

    public final ForgeConfigSpec.IntValue ministerRipperCount;

    public final ForgeConfigSpec.IntValue ministerRavagerCount;

    /**
     * Heresiarch summon copies are 1 ordinary and 2 corrected, both bounded 0 to 2.
     */
    public final ForgeConfigSpec.IntValue heresiarchSummonCopies;

    public final ForgeConfigSpec.IntValue heresiarchCorrectedSummonCopies;

    /**
     * Maximum-health fractions of 0.5 (low) and 0.3 (critical); with 40 maximum health these mark
     * 20 and 12. Each value is checked alone against 0.0 to 1.0, so the spec does not require
     * critical to stay below low.
     */
    public final ForgeConfigSpec.DoubleValue heresiarchLowHealthThreshold;

    public final ForgeConfigSpec.DoubleValue heresiarchCriticalHealthThreshold;

    /**
     * Rage amplifier, default 4. Under its description's rule that 0 means level I, this is level
     * V. The bounds run from 0 to 255.
     */
    public final ForgeConfigSpec.IntValue heresiarchRageAmplifier;

    /**
     * Title cooldown defaults to 1200 ticks. The title window apostleTitleDurationTicks defaults
     * to 400, which is also its maximum.
     */
    public final ForgeConfigSpec.IntValue apostleCooldownTicks;

    public final ForgeConfigSpec.IntValue apostleTitleDurationTicks;

    /**
     * Passive healing is 0.01 and title healing is 0.03 of maximum health. With 40 maximum health
     * that is 0.4 and 1.2 health.
     */
    public final ForgeConfigSpec.DoubleValue apostlePassiveHealFraction;

    public final ForgeConfigSpec.DoubleValue apostleTitleHealFraction;

    /**
     * School damage additions are 0.5 for the Nether and Void schools and 0.75 for any other
     * school, each up to 100.0.
     */
    public final ForgeConfigSpec.DoubleValue apostleNetherVoidSchoolDamage;

    public final ForgeConfigSpec.DoubleValue apostleOtherSchoolDamage;

    /**
     * Glory armor and toughness multiplier additions, each 0.5 by default.
     */
    public final ForgeConfigSpec.DoubleValue apostleGloryArmor;

    public final ForgeConfigSpec.DoubleValue apostleGloryToughness;

    /**
     * Life-leech fraction during the title, default 0.15 within 0.0 to 1.0. A 20-damage hit would
     * leech 3.
     */
    public final ForgeConfigSpec.DoubleValue apostleTitleLeechFraction;

    /**
     * Void Touched chance, 0.0 to 1.0, default 0.3.
     */
    public final ForgeConfigSpec.DoubleValue apostleVoidTouchedChance;

    /**
     * Per-second healing as a maximum-health fraction. At the default 0.01 and 40 maximum health,
     * that is 0.4 per second, or 24 per minute.
     */
    public final ForgeConfigSpec.DoubleValue contractHealingPerSecond;

    /**
     * Deep-bond thresholds: 10 summons, 120000 ticks deployed (100 minutes), damage taken of 2.5
     * times maximum health, and 2 deaths. The description says all four are needed and that a
     * bond, once reached, stays. Every threshold accepts 0.
     */
    public final ForgeConfigSpec.IntValue contractBondSummons;

    public final ForgeConfigSpec.IntValue contractBondDurationTicks;

    /**
     * Measured in multiples of the servant's maximum health, so a 40-health servant needs 100
     * cumulative damage taken at the default 2.5.
     */
    public final ForgeConfigSpec.DoubleValue contractBondDamageMultiplier;

    public final ForgeConfigSpec.IntValue contractBondDeaths;

    /**
     * Support healing fraction of maximum health, default 0.02; a 40-health target gets 0.8.
     */
    public final ForgeConfigSpec.DoubleValue supportHealFraction;

    /**
     * Curse radius, 6.0 blocks by default. As with ministerAuraRadius (16.0) and
     * heresiarchRageRadius (24.0), the default equals the maximum, so the radius can only be
     * reduced.
     */
    public final ForgeConfigSpec.DoubleValue croneCurseRadius;

    public final ForgeConfigSpec.DoubleValue ministerAuraRadius;

    /**
     * Amplifier levels added to brewed effects, default 1, with the same 0 to 255 bounds as the
     * Rage amplifier.
     */
    public final ForgeConfigSpec.IntValue croneBrewAmplifierBonus;

    public final ForgeConfigSpec.DoubleValue heresiarchRageRadius;

    /**
     * Per its description, a new death rescue keeps this share of health with at least 1 health.
     * At 0.05, 30 maximum health gives 1.5, and 10 gives 0.5, which is raised to 1.
     */
    public final ForgeConfigSpec.DoubleValue contractRescueHealthFraction;

    /**
     * A single switch that its description says covers sun protection, healing and soul buffering.
     * It is defined with define, so it has no range.
     */
    public final ForgeConfigSpec.BooleanValue passiveEnabled;

    /**
     * Health points per healing pulse, default 2, which is one heart at 1 point per half heart.
     * The lower bound of 1 means each pulse heals something.
     */
    public final ForgeConfigSpec.IntValue passiveHealAmount;

    /**
     * Fixed buffer capacity used when no Soul Arca is bound, default 10000 within 100 to 1000000.
     */
    public final ForgeConfigSpec.IntValue bufferCapacity;

    /**
     * With a Soul Arca bound, the capacity is this share of maximum soul energy. At 0.25, a
     * maximum of 40000 gives 10000.
     */
    public final ForgeConfigSpec.DoubleValue bufferCapacityRatio;

    /**
     * Per the descriptions, gains go into the buffer above the high fraction and are drawn out
     * below the low one. With 1000 maximum energy and the defaults, that means above 600 and below
     * 400. The two values are validated independently.
     */
    public final ForgeConfigSpec.DoubleValue bufferThresholdHigh;

    public final ForgeConfigSpec.DoubleValue bufferThresholdLow;

    /**
     * Boolean switch for applying Wane on attacks with the lantern in the offhand, default true.
     */
    public final ForgeConfigSpec.BooleanValue offhandWaneEnabled;

    /**
     * Harvest multiplier in the offhand, default 2.0. The lower bound of 1.0 means validated
     * values never shrink the harvest.
     */
    public final ForgeConfigSpec.DoubleValue offhandSoulMultiplier;

    /**
     * Assigns every final field, as Java requires before the constructor returns. Each section
     * follows the same pattern: comment, push, defines, then pop(2). The values only take effect
     * in the spec built from this builder afterwards.
     */
    public LanternSoulConfig(ForgeConfigSpec.Builder builder) {
        // Builder.push splits the dotted path into two levels, lantern_souls and minister, and the
        // preceding comment attaches to the section. That is why each section closes with pop(2);
        // a single pop would leave the next section nested inside this one.
        builder.comment("Minister Soul", "灾厄教父之魂").push("lantern_souls.minister");

        // The first entry of each section carries the bilingual '--- Base / shared effects ---'
        // heading lines. Reordering the defines moves that heading along with this entry.
        ministerGuardCharges = builder
                .comment("--- Base / shared effects ---",
                        "Available guard charges for the minister soul active ability.",
                        "--- 基础／共用效果 ---",
                        "灾厄教父魂主动护卫的可用次数。")
                .defineInRange("ministerGuardCharges", 5, 0, 64);
        ministerGuardWindowTicks = builder
                .comment("Minister soul active guard window in ticks.",
                        "灾厄教父魂主动护卫窗口，单位游戏刻。")
                .defineInRange("ministerGuardWindowTicks", 1200, 1, 72000);
        ministerCooldownTicks = builder
                .comment("Minister soul active summon cooldown in ticks.",
                        "灾厄教父魂主动召唤冷却，单位游戏刻。")
                .defineInRange("ministerCooldownTicks", 1800, 1, 72000);
        ministerSummonLifetimeTicks = builder
                .comment("Minister soul new summon lifetime in ticks.",
                        "灾厄教父魂新召唤物寿命，单位游戏刻。")
                .defineInRange("ministerSummonLifetimeTicks", 800, 1, 1200);
        ministerPillagerCount = builder
                .comment("Pillager count for the minister soul active summon.",
                        "灾厄教父魂主动召唤掠夺者的数量。")
                .defineInRange("ministerPillagerCount", 3, 0, 8);
        ministerVindicatorCount = builder
                .comment("Vindicator count for the minister soul active summon.",
                        "灾厄教父魂主动召唤卫道士的数量。")
                .defineInRange("ministerVindicatorCount", 3, 0, 8);
        ministerPikerCount = builder
                .comment("Piker count for the minister soul active summon.",
                        "灾厄教父魂主动召唤长枪兵的数量。")
                .defineInRange("ministerPikerCount", 2, 0, 8);
        ministerCryologerCount = builder
                .comment("Cryologer count for the minister soul active summon.",
                        "灾厄教父魂主动召唤冰术士的数量。")
                .defineInRange("ministerCryologerCount", 1, 0, 8);
        ministerRipperCount = builder
                .comment("Ripper count for the minister soul active summon.",
                        "灾厄教父魂主动召唤撕裂者的数量。")
                .defineInRange("ministerRipperCount", 2, 0, 8);
        ministerRavagerCount = builder
                .comment("Ravager count for the minister soul active summon.",
                        "灾厄教父魂主动召唤劫掠兽的数量。")
                .defineInRange("ministerRavagerCount", 1, 0, 8);
        ministerAuraRadius = builder
                .comment("Minister soul aura radius in blocks.",
                        "灾厄教父魂光环半径，单位格。")
                .defineInRange("ministerAuraRadius", 16.0, 0.0, 16.0);
        // Closes both levels opened above and returns to where the builder started. Pushes and
        // pops must stay balanced, or the following sections end up under the wrong path.
        builder.pop(2);

        // Reopens lantern_souls at the outer level. Because the previous section closed both
        // levels, this section becomes a sibling of minister rather than a child.
        builder.comment("Heresiarch Soul", "异教牧首之魂").push("lantern_souls.heresiarch");
        heresiarchCooldownTicks = builder
                .comment("--- Base / shared effects ---",
                        "Heresiarch soul active cooldown in ticks.",
                        "--- 基础／共用效果 ---",
                        "异教牧首魂主动技能冷却，单位游戏刻。")
                .defineInRange("heresiarchCooldownTicks", 1200, 1, 72000);
        heresiarchSummonLifetimeTicks = builder
                .comment("Ordinary heresiarch soul new summon lifetime in ticks.",
                        "异教牧首魂普通形态新召唤物寿命，单位游戏刻。")
                .defineInRange("heresiarchSummonLifetimeTicks", 400, 1, 800);
        heresiarchSummonCopies = builder
                .comment("Summon copy count for the ordinary heresiarch soul.",
                        "异教牧首魂普通形态召唤的副本数量。")
                .defineInRange("heresiarchSummonCopies", 1, 0, 2);
        heresiarchLowHealthThreshold = builder
                .comment("Heresiarch soul low-health threshold as a maximum-health fraction.",
                        "异教牧首魂低生命阈值，按最大生命比例。")
                .defineInRange("heresiarchLowHealthThreshold", 0.5, 0.0, 1.0);
        heresiarchCriticalHealthThreshold = builder
                .comment("Heresiarch soul critical-health threshold as a maximum-health fraction.",
                        "异教牧首魂濒危生命阈值，按最大生命比例。")
                .defineInRange("heresiarchCriticalHealthThreshold", 0.3, 0.0, 1.0);
        // This range is integer-typed because an effect amplifier is a whole level.
        heresiarchRageAmplifier = builder
                .comment("Heresiarch soul Rage amplifier; 0 means level I.",
                        "异教牧首魂狂怒效果强度，0表示一级。")
                .defineInRange("heresiarchRageAmplifier", 4, 0, 255);
        heresiarchRageRadius = builder
                .comment("Heresiarch soul Rage aura radius in blocks.",
                        "异教牧首魂狂怒光环半径，单位格。")
                .defineInRange("heresiarchRageRadius", 24.0, 0.0, 24.0);
        // In the sections that have corrected entries, the corrected ones are defined after the
        // base ones. The '--- Night Cube corrections ---' heading on the first corrected entry
        // therefore splits the section in two.
        heresiarchCorrectedSummonLifetimeTicks = builder
                .comment("--- Night Cube corrections ---",
                        "Corrected heresiarch soul new summon lifetime in ticks.",
                        "--- 暗夜立方修正 ---",
                        "异教牧首魂修正形态新召唤物寿命，单位游戏刻。")
                .defineInRange("heresiarchCorrectedSummonLifetimeTicks", 800, 1, 800);
        heresiarchCorrectedSummonCopies = builder
                .comment("Summon copy count for the corrected heresiarch soul.",
                        "异教牧首魂修正形态召唤的副本数量。")
                .defineInRange("heresiarchCorrectedSummonCopies", 2, 0, 2);
        builder.pop(2);

        builder.comment("Redstone Golem Soul", "红石傀儡之魂").push("lantern_souls.redstone");
        // The bounds 0 and 100 are int literals, but because the default 0.4 is a double, Java
        // selects the double overload of defineInRange and widens them. The result is still a
        // DoubleValue.
        redstoneHealth = builder
                .comment("--- Base / shared effects ---",
                        "Ordinary Redstone Golem soul maximum-health bonus fraction.",
                        "--- 基础／共用效果 ---",
                        "红石傀儡之魂普通形态的生命加成比例。")
                .defineInRange("redstoneHealth", 0.4, 0, 100);
        redstoneDamage = builder
                .comment("Redstone soul ordinary damage addition as a fraction.",
                        "红石魂普通形态的伤害加成比例。")
                .defineInRange("redstoneDamage", 0.25, 0, 100);
        redstoneArmor = builder
                .comment("Flat armor granted by the ordinary redstone soul.",
                        "红石魂普通形态提供的固定护甲。")
                .defineInRange("redstoneArmor", 6.0, 0.0, 10000.0);
        redstoneToughness = builder
                .comment("Flat armor toughness granted by the ordinary redstone soul.",
                        "红石魂普通形态提供的固定护甲韧性。")
                .defineInRange("redstoneToughness", 4.0, 0.0, 10000.0);
        redstoneCooldownTicks = builder
                .comment("Redstone soul active summon cooldown in ticks.",
                        "红石魂主动召唤冷却，单位游戏刻。")
                .defineInRange("redstoneCooldownTicks", 2400, 1, 72000);
        redstoneSummonLifetimeTicks = builder
                .comment("Ordinary redstone soul new summon lifetime in ticks.",
                        "红石魂普通形态新召唤物寿命，单位游戏刻。")
                .defineInRange("redstoneSummonLifetimeTicks", 900, 1, 1200);
        redstoneCorrectedHealth = builder
                .comment("--- Night Cube corrections ---",
                        "Redstone soul corrected health multiplier addition.",
                        "--- 暗夜立方修正 ---",
                        "红石魂修正形态的生命加成比例。")
                .defineInRange("redstoneCorrectedHealth", 0.8, 0, 100);
        redstoneCorrectedDamage = builder
                .comment("Redstone soul corrected damage addition as a fraction.",
                        "红石魂修正形态的伤害加成比例。")
                .defineInRange("redstoneCorrectedDamage", 0.4, 0, 100);
        redstoneCorrectedArmor = builder
                .comment("Flat armor granted by the corrected redstone soul.",
                        "红石魂修正形态提供的固定护甲。")
                .defineInRange("redstoneCorrectedArmor", 12.0, 0.0, 10000.0);
        redstoneCorrectedToughness = builder
                .comment("Flat armor toughness granted by the corrected redstone soul.",
                        "红石魂修正形态提供的固定护甲韧性。")
                .defineInRange("redstoneCorrectedToughness", 8.0, 0.0, 10000.0);
        redstoneCorrectedSummonLifetimeTicks = builder
                .comment("Corrected redstone soul new summon lifetime in ticks.",
                        "红石魂修正形态新召唤物寿命，单位游戏刻。")
                .defineInRange("redstoneCorrectedSummonLifetimeTicks", 1200, 1, 1200);
        builder.pop(2);

        builder.comment("Redstone Monstrosity Soul", "红石巨兽之魂").push("lantern_souls.monstrosity");
        monstrosityArmor = builder
                .comment("--- Base / shared effects ---",
                        "Monstrosity soul armor multiplier addition as a fraction.",
                        "--- 基础／共用效果 ---",
                        "巨兽魂提供的护甲倍率加成比例。")
                .defineInRange("monstrosityArmor", 0.25, 0, 100);
        monstrosityToughness = builder
                .comment("Monstrosity soul armor toughness multiplier addition as a fraction.",
                        "巨兽魂提供的护甲韧性倍率加成比例。")
                .defineInRange("monstrosityToughness", 0.25, 0, 100);
        monstrosityExplosionDamage = builder
                .comment("Monstrosity soul outgoing explosion-damage multiplier.",
                        "巨兽之魂造成的爆炸伤害倍率。")
                .defineInRange("monstrosityExplosionDamage", 2.0, 0, 100);
        // Unlike the outgoing multiplier above, this range is capped at 1.0.
        monstrosityExplosionTaken = builder
                .comment("Monstrosity soul incoming explosion-damage multiplier.",
                        "巨兽之魂受到的爆炸伤害倍率。")
                .defineInRange("monstrosityExplosionTaken", 0.25, 0.0, 1.0);
        monstrosityCooldownTicks = builder
                .comment("Monstrosity soul active cooldown in game ticks.",
                        "巨兽魂主动技能冷却，单位游戏刻。")
                .defineInRange("monstrosityCooldownTicks", 1200, 1, 72000);
        // The same 1 to 16 range as the corrected count below.
        monstrosityBombCount = builder
                .comment("Bomb count for the ordinary monstrosity soul active ability.",
                        "巨兽魂普通形态主动生成的炸弹数量。")
                .defineInRange("monstrosityBombCount", 3, 1, 16);
        monstrosityCorrectedBombCount = builder
                .comment("--- Night Cube corrections ---",
                        "Bomb count for the corrected monstrosity soul active ability.",
                        "--- 暗夜立方修正 ---",
                        "巨兽魂修正形态主动生成的炸弹数量。")
                .defineInRange("monstrosityCorrectedBombCount", 5, 1, 16);
        builder.pop(2);

        builder.comment("Ender Keeper Soul", "末影守望者之魂").push("lantern_souls.watcher");
        watcherHealFraction = builder
                .comment("--- Base / shared effects ---",
                        "Watcher soul healing as a fraction of damage dealt.",
                        "--- 基础／共用效果 ---",
                        "守望者魂按造成伤害回复生命的比例。")
                .defineInRange("watcherHealFraction", 0.05, 0.0, 1.0);
        watcherSappedChance = builder
                .comment("Ender Keeper soul chance to apply or stack Void Erosion on hit.",
                        "末影守望者之魂命中时附加或叠加虚空之蚀的概率。")
                .defineInRange("watcherSappedChance", 0.5, 0.0, 1.0);
        watcherMaxHealthDamage = builder
                .comment("Watcher soul additional damage as a fraction of target maximum health.",
                        "守望者魂按目标最大生命追加的伤害比例。")
                .defineInRange("watcherMaxHealthDamage", 0.02, 0.0, 1.0);
        watcherStormDurationTicks = builder
                .comment("Watcher soul active storm window in ticks.",
                        "守望者魂主动风暴窗口，单位游戏刻。")
                .defineInRange("watcherStormDurationTicks", 160, 1, 160);
        watcherStormRadius = builder
                .comment("Ordinary watcher soul active storm radius in blocks.",
                        "守望者魂普通形态主动风暴半径，单位格。")
                .defineInRange("watcherStormRadius", 12, 1, 16);
        watcherStormCooldownTicks = builder
                .comment("Watcher soul active storm cooldown in ticks.",
                        "守望者魂主动风暴冷却，单位游戏刻。")
                .defineInRange("watcherStormCooldownTicks", 1200, 1, 72000);
        watcherBoltDamage = builder
                .comment("Watcher soul base bolt damage.",
                        "守望者魂雷击基础伤害。")
                .defineInRange("watcherBoltDamage", 6.0, 0.0, 10000.0);
        watcherCorrectedStormRadius = builder
                .comment("--- Night Cube corrections ---",
                        "Corrected watcher soul active storm radius in blocks.",
                        "--- 暗夜立方修正 ---",
                        "守望者魂修正形态主动风暴半径，单位格。")
                .defineInRange("watcherCorrectedStormRadius", 16, 1, 16);
        builder.pop(2);

        builder.comment("Brood Mother Soul", "育母蜘蛛之魂").push("lantern_souls.brood");
        broodDamage = builder
                .comment("--- Base / shared effects ---",
                        "Brood mother ordinary servant damage addition.",
                        "--- 基础／共用效果 ---",
                        "育母蜘蛛魂普通形态的仆从伤害加成比例。")
                .defineInRange("broodDamage", 0.75, 0, 100);
        broodHealth = builder
                .comment("Brood mother ordinary servant health addition.",
                        "育母蜘蛛魂普通形态的仆从生命加成比例。")
                .defineInRange("broodHealth", 0.25, 0, 100);
        broodCooldownTicks = builder
                .comment("Brood mother soul active summon cooldown in ticks.",
                        "育母蜘蛛魂主动召唤冷却，单位游戏刻。")
                .defineInRange("broodCooldownTicks", 1800, 1, 72000);
        broodSummonLifetimeTicks = builder
                .comment("Brood mother soul new summon lifetime in ticks.",
                        "育母蜘蛛魂新召唤物寿命，单位游戏刻。")
                .defineInRange("broodSummonLifetimeTicks", 800, 1, 1200);
        broodCorrectedDamage = builder
                .comment("--- Night Cube corrections ---",
                        "Brood mother corrected servant damage addition.",
                        "--- 暗夜立方修正 ---",
                        "育母蜘蛛魂修正形态的仆从伤害加成比例。")
                .defineInRange("broodCorrectedDamage", 1.0, 0, 100);
        broodCorrectedHealth = builder
                .comment("Brood mother corrected servant health addition.",
                        "育母蜘蛛魂修正形态的仆从生命加成比例。")
                .defineInRange("broodCorrectedHealth", 0.5, 0, 100);
        builder.pop(2);

        builder.comment("Wither Soul", "凋灵之魂").push("lantern_souls.wither");
        // The ordinary active value is defined before the passive one. Both read as alternatives,
        // not factors, per their descriptions.
        witherTaken = builder
                .comment("--- Base / shared effects ---",
                        "Ordinary wither soul incoming ranged damage multiplier during the active shield; replaces rather than multiplies the passive ranged multiplier.",
                        "--- 基础／共用效果 ---",
                        "凋灵魂普通形态主动护盾期间的远程承伤倍率；替代被动远程倍率，不叠乘。")
                .defineInRange("witherTaken", 0.4, 0.0, 1.0);
        witherRangedTaken = builder
                .comment("Ordinary wither soul passive incoming ranged damage multiplier; the active value replaces it while the shield is active.",
                        "凋灵魂普通形态被动远程承伤倍率；主动护盾生效时改用主动值。")
                .defineInRange("witherRangedTaken", 0.6, 0.0, 1.0);
        witherShieldCooldownTicks = builder
                .comment("Wither soul active shield cooldown in ticks.",
                        "凋灵魂主动护盾冷却，单位游戏刻。")
                .defineInRange("witherShieldCooldownTicks", 600, 1, 72000);
        witherShieldDurationTicks = builder
                .comment("Ordinary wither soul active shield window in ticks.",
                        "凋灵魂普通形态主动护盾窗口，单位游戏刻。")
                .defineInRange("witherShieldDurationTicks", 100, 1, 200);
        witherCorrectedTaken = builder
                .comment("--- Night Cube corrections ---",
                        "Corrected wither soul active shield ranged damage multiplier; replaces the passive multiplier.",
                        "--- 暗夜立方修正 ---",
                        "凋灵魂修正形态主动护盾期间的远程承伤倍率；替代被动远程倍率，不叠乘。")
                .defineInRange("witherCorrectedTaken", 0.2, 0.0, 1.0);
        witherCorrectedRangedTaken = builder
                .comment("Corrected wither soul passive incoming ranged damage multiplier; the active value replaces it while the shield is active.",
                        "凋灵魂修正形态被动远程承伤倍率；主动护盾生效时改用主动值。")
                .defineInRange("witherCorrectedRangedTaken", 0.4, 0.0, 1.0);
        witherCorrectedShieldDurationTicks = builder
                .comment("Corrected wither soul active shield window in ticks.",
                        "凋灵魂修正形态主动护盾窗口，单位游戏刻。")
                .defineInRange("witherCorrectedShieldDurationTicks", 200, 1, 200);
        builder.pop(2);

        builder.comment("Ender Dragon Soul", "末影龙之魂").push("lantern_souls.dragon");
        dragonBreathMultiplier = builder
                .comment("--- Base / shared effects ---",
                        "Ordinary dragon soul breath damage multiplier.",
                        "--- 基础／共用效果 ---",
                        "龙魂普通形态的龙息伤害倍率。")
                .defineInRange("dragonBreathMultiplier", 1.5, 0.0, 16.0);
        dragonFlightDurationTicks = builder
                .comment("Dragon soul active flight window in game ticks.",
                        "龙魂主动飞行窗口，单位游戏刻。")
                .defineInRange("dragonFlightDurationTicks", 400, 1, 400);
        dragonCooldownTicks = builder
                .comment("Dragon soul flight cooldown in ticks.",
                        "龙魂主动飞行冷却，单位游戏刻。")
                .defineInRange("dragonCooldownTicks", 1200, 1, 72000);
        dragonDashCooldownTicks = builder
                .comment("Dragon soul dash cooldown in ticks.",
                        "龙魂冲刺冷却，单位游戏刻。")
                .defineInRange("dragonDashCooldownTicks", 40, 1, 72000);
        dragonCorrectedBreathMultiplier = builder
                .comment("--- Night Cube corrections ---",
                        "Corrected dragon soul breath damage multiplier.",
                        "--- 暗夜立方修正 ---",
                        "龙魂修正形态的龙息伤害倍率。")
                .defineInRange("dragonCorrectedBreathMultiplier", 2.0, 0.0, 16.0);
        builder.pop(2);

        builder.comment("Apostle Soul", "使徒之魂").push("lantern_souls.apostle");
        apostleNetherTaken = builder
                .comment("--- Base / shared effects ---",
                        "Apostle soul incoming damage multiplier in the Nether.",
                        "--- 基础／共用效果 ---",
                        "使徒魂在下界的承伤倍率。")
                .defineInRange("apostleNetherTaken", 0.5, 0.0, 1.0);
        apostleArrowMultiplier = builder
                .comment("Apostle soul arrow damage multiplier.",
                        "使徒魂箭矢伤害倍率。")
                .defineInRange("apostleArrowMultiplier", 2.0, 0.0, 100.0);
        apostleTitleTaken = builder
                .comment("Apostle soul incoming damage multiplier during the active title.",
                        "使徒魂主动称号期间的承伤倍率。")
                .defineInRange("apostleTitleTaken", 0.85, 0.0, 1.0);
        apostleCooldownTicks = builder
                .comment("Apostle soul active title cooldown in ticks.",
                        "使徒魂主动称号冷却，单位游戏刻。")
                .defineInRange("apostleCooldownTicks", 1200, 1, 72000);
        apostleTitleDurationTicks = builder
                .comment("Apostle soul active title window in ticks.",
                        "使徒魂主动称号窗口，单位游戏刻。")
                .defineInRange("apostleTitleDurationTicks", 400, 1, 400);
        apostlePassiveHealFraction = builder
                .comment("Apostle soul passive healing as a maximum-health fraction.",
                        "使徒魂被动治疗的最大生命比例。")
                .defineInRange("apostlePassiveHealFraction", 0.01, 0.0, 1.0);
        apostleTitleHealFraction = builder
                .comment("Apostle soul active title healing as a maximum-health fraction.",
                        "使徒魂主动称号治疗的最大生命比例。")
                .defineInRange("apostleTitleHealFraction", 0.03, 0.0, 1.0);
        apostleNetherVoidSchoolDamage = builder
                .comment("Apostle soul Nether/Void school damage addition as a fraction.",
                        "使徒魂下界/虚空流派伤害加成比例。")
                .defineInRange("apostleNetherVoidSchoolDamage", 0.5, 0.0, 100.0);
        apostleOtherSchoolDamage = builder
                .comment("Apostle soul other-school damage addition as a fraction.",
                        "使徒魂其它流派的伤害加成比例。")
                .defineInRange("apostleOtherSchoolDamage", 0.75, 0.0, 100.0);
        apostleGloryArmor = builder
                .comment("Apostle soul Glory armor multiplier addition as a fraction.",
                        "使徒魂荣光提供的护甲倍率加成比例。")
                .defineInRange("apostleGloryArmor", 0.5, 0.0, 100.0);
        apostleGloryToughness = builder
                .comment("Apostle soul Glory toughness multiplier addition as a fraction.",
                        "使徒魂荣光提供的韧性倍率加成比例。")
                .defineInRange("apostleGloryToughness", 0.5, 0.0, 100.0);
        apostleTitleLeechFraction = builder
                .comment("Apostle soul active title life-leech fraction.",
                        "使徒魂主动称号的吸血比例。")
                .defineInRange("apostleTitleLeechFraction", 0.15, 0.0, 1.0);
        apostleVoidTouchedChance = builder
                .comment("Apostle soul Void Touched proc probability from 0 to 1.",
                        "使徒魂虚空之触触发概率，0至1。")
                .defineInRange("apostleVoidTouchedChance", 0.3, 0.0, 1.0);
        builder.pop(2);

        builder.comment("Vizier Soul", "灾厄宰相之魂").push("lantern_souls.vizier");
        vizierCastTaken = builder
                .comment("--- Base / shared effects ---",
                        "Ordinary Vizier soul incoming damage multiplier while casting.",
                        "--- 基础／共用效果 ---",
                        "灾厄宰相魂普通形态施法期间的承伤倍率。")
                .defineInRange("vizierCastTaken", 0.5, 0.0, 1.0);
        // A single lifetime covers both tormentors and ordinary shadows. Only corrected shadows
        // get a separate entry further down.
        vizierLifetimeTicks = builder
                .comment("Lifetime in ticks of new Vizier soul tormentors and ordinary shadows; corrected shadows use a separate setting.",
                        "灾厄宰相魂新折磨者及普通阴影的寿命，单位游戏刻；修正阴影另设。")
                .defineInRange("vizierLifetimeTicks", 600, 1, 600);
        vizierPassiveCooldownTicks = builder
                .comment("Vizier soul passive summon cooldown in ticks.",
                        "灾厄宰相魂被动召唤冷却，单位游戏刻。")
                .defineInRange("vizierPassiveCooldownTicks", 200, 1, 72000);
        vizierCooldownTicks = builder
                .comment("Vizier soul active cooldown in ticks.",
                        "灾厄宰相魂主动技能冷却，单位游戏刻。")
                .defineInRange("vizierCooldownTicks", 1200, 1, 72000);
        vizierMaxTormentors = builder
                .comment("Maximum tormentors for the ordinary Vizier soul.",
                        "灾厄宰相魂普通形态的折磨者数量上限。")
                .defineInRange("vizierMaxTormentors", 4, 1, 16);
        vizierDeathHealFraction = builder
                .comment("Owner healing fraction of recorded tormentor health when a Vizier soul summon dies in combat.",
                        "灾厄宰相魂召唤物战死时，按记录的折磨者生命基数治疗主人的比例。")
                .defineInRange("vizierDeathHealFraction", 0.25, 0.0, 1.0);
        vizierCorrectedShadowTaken = builder
                .comment("--- Night Cube corrections ---",
                        "Corrected Vizier soul shadow incoming-damage multiplier.",
                        "--- 暗夜立方修正 ---",
                        "灾厄宰相之魂修正形态的阴影承伤倍率。")
                .defineInRange("vizierCorrectedShadowTaken", 0.75, 0.0, 1.0);
        vizierCorrectedCastTaken = builder
                .comment("Corrected Vizier soul incoming damage multiplier while casting.",
                        "灾厄宰相魂修正形态施法期间的承伤倍率。")
                .defineInRange("vizierCorrectedCastTaken", 0.4, 0.0, 1.0);
        vizierCorrectedShadowLifetimeTicks = builder
                .comment("Lifetime in ticks of new shadows from the corrected Vizier soul.",
                        "灾厄宰相魂修正形态新阴影的寿命，单位游戏刻。")
                .defineInRange("vizierCorrectedShadowLifetimeTicks", 900, 1, 900);
        vizierCorrectedMaxTormentors = builder
                .comment("Maximum tormentors for the corrected Vizier soul.",
                        "灾厄宰相魂修正形态的折磨者数量上限。")
                .defineInRange("vizierCorrectedMaxTormentors", 6, 1, 16);
        vizierCorrectedAttackMultiplier = builder
                .comment("Corrected Vizier soul attack damage multiplier.",
                        "灾厄宰相魂修正形态的攻击伤害倍率。")
                .defineInRange("vizierCorrectedAttackMultiplier", 1.25, 0.0, 100.0);
        builder.pop(2);

        builder.comment("Crone Soul", "巫婆之魂").push("lantern_souls.crone");
        // The only Crone setting measured in ticks besides the reflection cooldown.
        croneCooldownTicks = builder
                .comment("--- Base / shared effects ---",
                        "Lantern item cooldown in ticks set by successful Crone active use.",
                        "--- 基础／共用效果 ---",
                        "巫婆魂主动成功使用时设置的提灯物品冷却，单位游戏刻。")
                .defineInRange("croneCooldownTicks", 1800, 1, 72000);
        croneMagicTaken = builder
                .comment("Crone soul incoming magic damage multiplier.",
                        "巫婆魂的魔法承伤倍率。")
                .defineInRange("croneMagicTaken", 0.15, 0.0, 1.0);
        croneRobeMagicTaken = builder
                .comment("Crone soul incoming magic damage multiplier with the witch robe.",
                        "穿戴女巫长袍时巫婆魂的魔法承伤倍率。")
                .defineInRange("croneRobeMagicTaken", 0.5, 0.0, 1.0);
        croneReflectChance = builder
                .comment("Crone soul reflection probability from 0 to 1.",
                        "巫婆魂反射概率，0至1。")
                .defineInRange("croneReflectChance", 0.5, 0.0, 1.0);
        croneReflectCooldownTicks = builder
                .comment("Crone soul reflection cooldown in ticks.",
                        "巫婆魂反射冷却，单位游戏刻。")
                .defineInRange("croneReflectCooldownTicks", 100, 1, 72000);
        croneThrowSpeedMultiplier = builder
                .comment("Crone soul throwing speed multiplier.",
                        "巫婆魂投掷速度倍率。")
                .defineInRange("croneThrowSpeedMultiplier", 1.5, 0.0, 100.0);
        croneCurseRadius = builder
                .comment("Crone soul curse radius in blocks.",
                        "巫婆魂诅咒作用半径，单位格。")
                .defineInRange("croneCurseRadius", 6.0, 0.0, 6.0);
        croneBrewAmplifierBonus = builder
                .comment("Crone soul brew effect amplifier level addition.",
                        "巫婆魂酿造效果强度的等级加值。")
                .defineInRange("croneBrewAmplifierBonus", 1, 0, 255);
        croneBrewRetentionChance = builder
                .comment("--- Night Cube corrections ---",
                        "Crone soul brew retention probability from 0 to 1.",
                        "--- 暗夜立方修正 ---",
                        "巫婆魂保留酿造物的概率，0至1。")
                .defineInRange("croneBrewRetentionChance", 0.5, 0.0, 1.0);
        croneDrinkSpeedMultiplier = builder
                .comment("Crone soul drinking speed multiplier.",
                        "巫婆魂饮用速度倍率。")
                .defineInRange("croneDrinkSpeedMultiplier", 1.5, 0.01, 100.0);
        builder.pop(2);

        // All five school souls read this one section, so any change here affects all five
        // equally.
        builder.comment("School Souls", "流派魂共用").push("lantern_souls.school");
        schoolDamage = builder
                .comment("--- Base / shared effects ---",
                        "Five school souls: ordinary matching servant and player spell damage addition.",
                        "--- 基础／共用效果 ---",
                        "五流派魂普通形态：对应仆从和玩家法术的伤害加成比例。")
                .defineInRange("schoolDamage", 0.5, 0.0, 100.0);
        schoolResistance = builder
                .comment("Five school souls: ordinary matching servant resistance.",
                        "五流派魂普通形态：对应仆从的减伤比例。")
                .defineInRange("schoolResistance", 0.25, 0.0, 1.0);
        schoolCorrectedDamage = builder
                .comment("--- Night Cube corrections ---",
                        "Five school souls: corrected matching damage addition.",
                        "--- 暗夜立方修正 ---",
                        "五流派魂修正形态：对应伤害加成比例。")
                .defineInRange("schoolCorrectedDamage", 0.75, 0.0, 100.0);
        schoolCorrectedResistance = builder
                .comment("Five school souls: corrected matching servant resistance.",
                        "五流派魂修正形态：对应仆从的减伤比例。")
                .defineInRange("schoolCorrectedResistance", 0.5, 0.0, 1.0);
        builder.pop(2);

        builder.comment("Generic Soul", "通用魂继承").push("lantern_souls.generic");
        genericHealthRatio = builder
                .comment("--- Base / shared effects ---",
                        "Generic soul ordinary captured base-health inheritance.",
                        "--- 基础／共用效果 ---",
                        "通用魂普通形态继承捕获时基础生命的比例。")
                .defineInRange("genericHealthRatio", 0.05, 0.0, 100.0);
        genericCombatRatio = builder
                .comment("Generic soul ordinary captured combat inheritance.",
                        "通用魂普通形态继承捕获时战斗属性的比例。")
                .defineInRange("genericCombatRatio", 0.25, 0.0, 100.0);
        genericCorrectedHealthRatio = builder
                .comment("--- Night Cube corrections ---",
                        "Generic soul corrected captured base-health inheritance.",
                        "--- 暗夜立方修正 ---",
                        "通用魂修正形态继承捕获时基础生命的比例。")
                .defineInRange("genericCorrectedHealthRatio", 0.1, 0.0, 100.0);
        genericCorrectedCombatRatio = builder
                .comment("Generic soul corrected captured combat inheritance.",
                        "通用魂修正形态继承捕获时战斗属性的比例。")
                .defineInRange("genericCorrectedCombatRatio", 0.5, 0.0, 100.0);
        builder.pop(2);

        builder.comment("Soul Contract", "魂契约").push("lantern_souls.contract");
        // The 0.01 floor keeps the ratio above zero for both projection forms.
        contractProjectionRatio = builder
                .comment("--- Base / shared effects ---",
                        "Ordinary contract projection inheritance ratio.",
                        "--- 基础／共用效果 ---",
                        "契约普通形态投影继承比例。")
                .defineInRange("contractProjectionRatio", 0.75, 0.01, 1.0);
        contractHealingPerSecond = builder
                .comment("Lantern contract maximum-health healing fraction per second.",
                        "提灯契约每秒治疗的最大生命比例。")
                .defineInRange("contractHealingPerSecond", 0.01, 0.0, 1.0);
        contractBondSummons = builder
                .comment("Deep-bond cumulative summon threshold; all four thresholds are required and achieved bonds persist.",
                        "深度羁绊所需累计召唤次数；须同时满足四项阈值，达成后不撤销。")
                .defineInRange("contractBondSummons", 10, 0, 1000000);
        contractBondDurationTicks = builder
                .comment("Deep-bond cumulative deployed time, in game ticks.",
                        "深度羁绊所需累计在外时间，单位游戏刻。")
                .defineInRange("contractBondDurationTicks", 120000, 0, 100000000);
        contractBondDamageMultiplier = builder
                .comment("Deep-bond cumulative damage taken, in multiples of the contracted servant maximum health.",
                        "深度羁绊所需累计承伤，按契约仆从最大生命的倍数计。")
                .defineInRange("contractBondDamageMultiplier", 2.5, 0.0, 1000000.0);
        contractBondDeaths = builder
                .comment("Deep-bond cumulative death threshold.",
                        "深度羁绊所需累计死亡次数。")
                .defineInRange("contractBondDeaths", 2, 0, 1000000);
        // The minimum of one health comes from the description, not from the range, which still
        // accepts 0.0.
        contractRescueHealthFraction = builder
                .comment("Health fraction captured by a new death rescue; minimum one health remains. Existing wounded snapshots are retained.",
                        "新死亡救援捕获的生命比例，至少保留1点生命；保留已有受伤快照。")
                .defineInRange("contractRescueHealthFraction", 0.05, 0.0, 1.0);
        contractCorrectedProjectionRatio = builder
                .comment("--- Night Cube corrections ---",
                        "Corrected contract projection inheritance ratio.",
                        "--- 暗夜立方修正 ---",
                        "契约修正形态投影继承比例。")
                .defineInRange("contractCorrectedProjectionRatio", 1.0, 0.01, 1.0);
        builder.pop(2);

        builder.comment("Soul Projection", "魂投影").push("lantern_souls.projection");
        // The cooldown floor of 0 here, as for the other projection entries, differs from the soul
        // sections.
        projectionSummonCooldownTicks = builder
                .comment("--- Base / shared effects ---",
                        "Item cooldown in ticks triggered by a new projection summon; existing longer remaining cooldown is preserved.",
                        "--- 基础／共用效果 ---",
                        "新投影召唤触发的物品冷却，单位游戏刻；按原有规则保留更长的当前剩余冷却。")
                .defineInRange("projectionSummonCooldownTicks", 3600, 0, 72000);
        projectionDeathExtraTicks = builder
                .comment("Extra cooldown on projection false death, in game ticks.",
                        "投影假死时，在基础冷却上额外增加的游戏刻数。")
                .defineInRange("projectionDeathExtraTicks", 1200, 0, 72000);
        projectionBodyDeathExtraTicks = builder
                .comment("Extra projection cooldown on contracted-body near-death protection, in game ticks.",
                        "契约本体濒死保护时，在投影基础冷却上额外增加的游戏刻数。")
                .defineInRange("projectionBodyDeathExtraTicks", 12000, 0, 72000);
        projectionGuardCooldownTicks = builder
                .comment("Cooldown after this contract blocks a lethal hit, in game ticks.",
                        "此契约抵挡致命一击后的护主冷却，单位游戏刻。")
                .defineInRange("projectionGuardCooldownTicks", 2400, 0, 72000);
        // Each string passed to comment becomes its own line in the file. Here the English text
        // takes two lines and the Chinese text one.
        projectionRecallMaxReduction = builder
                .comment("Maximum fraction removed from the actual remaining item cooldown on active recall; reduction = projection health fraction * this value,",
                        "with at least 1 tick remaining.",
                        "主动召回时对当前实际剩余物品冷却的最大减免比例；实际减免=投影生命比例×此值，至少剩1 tick。")
                .defineInRange("projectionRecallMaxReduction", 0.95, 0.0, 1.0);
        builder.pop(2);

        builder.comment("Support Summons", "支援召唤").push("lantern_souls.support");
        supportHealFraction = builder
                .comment("--- Base / shared effects ---",
                        "Lantern support healing as a maximum-health fraction.",
                        "--- 基础／共用效果 ---",
                        "提灯支援治疗的最大生命比例。")
                .defineInRange("supportHealFraction", 0.02, 0.0, 1.0);
        builder.pop(2);

        builder.comment("Lantern Offhand", "提灯副手").push("lantern_souls.offhand");
        // define with a boolean default produces a BooleanValue with no bounds to check.
        offhandWaneEnabled = builder
                .comment("--- Base / shared effects ---",
                        "Apply Wane on attacks while holding the lantern in the offhand.",
                        "--- 基础／共用效果 ---",
                        "副手持有提灯时，攻击附加衰弱效果。")
                .define("offhandWaneEnabled", true);
        offhandAttackDamageBonus = builder
                .comment("Lantern offhand attack damage bonus fraction; 0 disables.",
                        "提灯副手攻击伤害加成比例；0关闭。")
                .defineInRange("offhandAttackDamageBonus", 0.25, 0.0, 100.0);
        // The 1.0 floor is the only multiplier floor in this class above 0.01.
        offhandSoulMultiplier = builder
                .comment("Soul-energy harvest multiplier while held in the offhand.",
                        "副手时灵魂能量收获倍率")
                .defineInRange("offhandSoulMultiplier", 2.0, 1.0, 100.0);
        builder.pop(2);

        builder.comment("Lantern Base", "提灯本体").push("lantern_souls.base");
        // One switch gates all three passives named in its description.
        passiveEnabled = builder
                .comment("--- Base / shared effects ---",
                        "Enable lantern passives: sun protection, healing and soul buffering.",
                        "--- 基础／共用效果 ---",
                        "开启亡灵提灯被动效果（防晒/回血/灵魂缓冲）")
                .define("passiveEnabled", true);
        passiveHealAmount = builder
                .comment("Health restored per healing pulse, in health points (1 is half a heart).",
                        "每次治疗回血量（半颗心为单位，1=0.5❤）")
                .defineInRange("passiveHealAmount", 2, 1, 100);
        // Used when no Soul Arca is bound; bufferCapacityRatio replaces it when one is.
        bufferCapacity = builder
                .comment("Fixed soul-buffer capacity without a bound Soul Arca.",
                        "未绑定灵魂方舟时的固定缓冲容量。")
                .defineInRange("bufferCapacity", 10000, 100, 1000000);
        bufferCapacityRatio = builder
                .comment("Soul-buffer capacity with a bound Soul Arca, as a fraction of maximum soul energy.",
                        "绑定灵魂方舟时，缓冲容量占最大灵魂能量的比例。")
                .defineInRange("bufferCapacityRatio", 0.25, 0.0, 1.0);
        // The high and low thresholds are defined one after the other, but no check links them.
        bufferThresholdHigh = builder
                .comment("Soul-energy fraction above which newly gained souls enter the lantern buffer.",
                        "灵魂能量高于此比例时，将新增灵魂存入提灯缓冲。")
                .defineInRange("bufferThresholdHigh", 0.6, 0.0, 1.0);
        bufferThresholdLow = builder
                .comment("Soul-energy fraction below which souls are withdrawn from the lantern buffer.",
                        "灵魂能量低于此比例时，从提灯缓冲提取灵魂补充。")
                .defineInRange("bufferThresholdLow", 0.4, 0.0, 1.0);
        // The final pop(2) returns the builder to the level it had when it was passed in, so any
        // defines made on it after this constructor land at that original level.
        builder.pop(2);
    }
}
