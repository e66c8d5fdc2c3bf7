/*
 * Defines the Forge config entries for the scrolls below and keeps a typed handle to each one. The
 * constructor takes one shared ForgeConfigSpec.Builder through the same steps for each scroll. It
 * attaches a bilingual section comment, pushes a two-part path under scrolls, defines that
 * scroll's entries with a default and bounds, and then pops both levels back to where it started.
 * Game code reads the public final handles through get() once the spec built from this builder has
 * been loaded. The Unholy Scroll section ends with a nested ItemConfig.UnholyScroll that receives
 * the same builder at the scrolls level.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds only final handles and a constructor. All other state lives in the builder's current path
 * and in the values later loaded into the spec. Each final field must be assigned exactly once in
 * the constructor or the class will not compile, so a new entry needs both a declaration here and
 * a define call below. Declaration order and definition order do not have to match: the Gales and
 * Transfix fields, for example, are declared in a different order than they are defined.
 */
public final class ScrollsConfig {
    //<editor-fold desc="Rampaging Scroll">
    public final ForgeConfigSpec.DoubleValue rampagingDamage;
    /**
     * Bounded 0..1 because it is a share of armor rather than an addition. Per its description,
     * the default 0.6 leaves a servant with 10 armor at 4.
     */
    public final ForgeConfigSpec.DoubleValue rampagingArmorPenalty;
    /**
     * Health fraction bounded 0..1. With the default 0.2 and 20 maximum health, the description
     * places activation below 4 health. At 0 no health lies below the threshold, and at 1 any
     * health short of full counts.
     */
    public final ForgeConfigSpec.DoubleValue rampagingLeechHealth;
    /**
     * Grows with how much health is gone instead of being a flat bonus. At the default 1.0, a
     * holder at half health is missing 0.5 of it, and the description turns that into a +50%
     * damage share.
     */
    public final ForgeConfigSpec.DoubleValue rampagingMissingHealthDamage;
    //</editor-fold>

    //<editor-fold desc="Golem Scroll">
    public final ForgeConfigSpec.DoubleValue golemArmor;
    /**
     * Flat toughness points, like golemArmor above it. Both take the wide 0..10000 bound used for
     * point values rather than the 0..100 bound used for fractional shares.
     */
    public final ForgeConfigSpec.DoubleValue golemToughness;
    /**
     * Night Cube counterpart to the flat pair. It is a multiplier share, so 0.25 reads as +25%
     * armor rather than a fixed number of points.
     */
    public final ForgeConfigSpec.DoubleValue golemCorrectedArmor;
    public final ForgeConfigSpec.DoubleValue golemCorrectedToughness;
    /**
     * Works together with golemMaxBuffLevels. At the defaults 0.25 and 10, eleven or more levels
     * still yield at most 10 × 0.25 = 2.5, which is a +250% share.
     */
    public final ForgeConfigSpec.DoubleValue golemDamagePerBuffLevel;
    /**
     * Integer cap from 1 to 255. The lower bound of 1 means at least one level can always count
     * toward the bonus.
     */
    public final ForgeConfigSpec.IntValue golemMaxBuffLevels;
    //</editor-fold>

    //<editor-fold desc="Golden Scroll">
    public final ForgeConfigSpec.DoubleValue goldenLuck;
    /**
     * Plain on/off switch with no range. The numeric golden entries below are separate from it and
     * keep their own bounds.
     */
    public final ForgeConfigSpec.BooleanValue goldenChestRerollEnabled;
    /**
     * Per its description, the integer and fractional parts of the product are handled
     * differently. For example, 7 points × 0.3 = 2.1 gives two full rounds plus one extra pass
     * that keeps a random 10% of its stacks. Bounded 0..10, and 0 turns point-based rounds off.
     */
    public final ForgeConfigSpec.DoubleValue goldenPointsToExtraRollsMultiplier;
    /**
     * Caps the rounds actually applied per chest, within 0..200. With the default 21, a conversion
     * that produces more rounds is held to 21, and 0 grants none at all.
     */
    public final ForgeConfigSpec.IntValue goldenMaxEffectiveExtraRolls;
    /**
     * Share of the chest's newly generated stacks removed on an unwarded backlash, bounded 0..1.
     * At 1.0 every new stack goes; at 0.5, about three of six new stacks would.
     */
    public final ForgeConfigSpec.DoubleValue goldenBacklashSwallowFraction;
    /**
     * Places one bottle per swallowed stack, so it only has an effect when
     * goldenBacklashSwallowFraction is above zero. With swallowing off there is nothing to
     * condense.
     */
    public final ForgeConfigSpec.BooleanValue goldenBacklashCondenseDoomBottles;
    /**
     * Integer rounds added per chest in corrected form, separate from the point-based rounds. At 0
     * the correction acts only as backlash protection.
     */
    public final ForgeConfigSpec.IntValue goldenCorrectedBonusRounds;
    //</editor-fold>

    //<editor-fold desc="Gales Scroll">
    public final ForgeConfigSpec.DoubleValue galesHeightPerBonus;
    /**
     * Cap for the height-driven share. goldenMaxEffectiveExtraRolls aside, this is the only
     * ceiling here: with galesHeightPerBonus at 12 blocks per +100%, the default 2.0 equals two
     * such steps, or 24 blocks. A larger difference yields no more.
     */
    public final ForgeConfigSpec.DoubleValue galesMaxHeightBonus;
    /**
     * First of a triple of spell damage, servant damage and servant resistance. The Frost, Ocean
     * and Storm sections repeat it with the same defaults of 0.5, 0.75 and 0.25.
     */
    public final ForgeConfigSpec.DoubleValue galesSpellDamage;
    /**
     * Damage additions accept up to 100. The resistance next to it stops at 1, since a resistance
     * share above 1 would exceed the whole incoming hit.
     */
    public final ForgeConfigSpec.DoubleValue galesServantDamage;
    /**
     * At the default 0.25, a matching servant struck for 12 damage is left taking 9.
     */
    public final ForgeConfigSpec.DoubleValue galesServantResistance;
    //</editor-fold>

    //<editor-fold desc="Frost Scroll">
    public final ForgeConfigSpec.DoubleValue frostSpellDamage;
    public final ForgeConfigSpec.DoubleValue frostServantDamage;
    public final ForgeConfigSpec.DoubleValue frostServantResistance;
    /**
     * Probability bounded 0..1. At the default 0.10, about one roll in ten triggers a hard freeze.
     */
    public final ForgeConfigSpec.DoubleValue frostCorrectionHardFreezeChance;
    /**
     * Potion-style amplifier counted from 0, so the default 1 is level II. The range runs 0..255.
     */
    public final ForgeConfigSpec.IntValue frostCorrectionHardFreezeAmplifier;
    //</editor-fold>

    //<editor-fold desc="Ocean Scroll">
    public final ForgeConfigSpec.DoubleValue oceanSpellDamage;
    public final ForgeConfigSpec.DoubleValue oceanServantDamage;
    public final ForgeConfigSpec.DoubleValue oceanServantResistance;
    /**
     * At 0.49, a target with 20 maximum health takes at most 9.8 from a single hit. Two hits then
     * total 19.6 and cannot empty full health; 0.5 or more would allow that. The lower bound is
     * 0.001 rather than 0, so the limit never reaches zero.
     */
    public final ForgeConfigSpec.DoubleValue oceanMaxHitHealthFraction;
    //</editor-fold>

    //<editor-fold desc="Thunder Scroll">
    public final ForgeConfigSpec.DoubleValue thunderSpellDamage;
    /**
     * Same triple and same defaults as the Gales section.
     */
    public final ForgeConfigSpec.DoubleValue thunderServantDamage;
    public final ForgeConfigSpec.DoubleValue thunderServantResistance;
    /**
     * Integer 1..100. The lower bound keeps at least one jump in every chain.
     */
    public final ForgeConfigSpec.IntValue thunderChainBaseJumps;
    /**
     * Radius in blocks, 1..128, before any thunderstorm bonus is added to it.
     */
    public final ForgeConfigSpec.DoubleValue thunderChainBaseRadius;
    public final ForgeConfigSpec.DoubleValue thunderChainBaseDamageMultiplier;
    /**
     * Added to the base radius during thunderstorms. At the defaults, 6 + 1.5 gives 7.5 blocks.
     */
    public final ForgeConfigSpec.DoubleValue thunderChainThunderRadiusBonus;
    /**
     * Lower bound is 1.0, so a thunderstorm can only keep or raise the jump count. At the
     * defaults, 5 × 1.5 = 7.5 jumps, and how that fraction is rounded depends on the code that
     * reads it.
     */
    public final ForgeConfigSpec.DoubleValue thunderChainThunderJumpsMultiplier;
    /**
     * Applied during storms on top of the base multiplier. At the defaults, 0.9 × 1.25 = 1.125.
     */
    public final ForgeConfigSpec.DoubleValue thunderChainThunderDamageMultiplier;
    /**
     * Used instead of thunderChainChainDecay, not together with it: if either entity in a jump is
     * in water, 0.9 applies rather than 0.75. Over three jumps, 0.9³ ≈ 0.73 of the damage remains
     * in water, against 0.75³ ≈ 0.42 out of it.
     */
    public final ForgeConfigSpec.DoubleValue thunderChainWaterDecay;
    /**
     * Both decays are bounded 0..1, so damage never grows from jump to jump. A value of 0 leaves
     * nothing for the next jump.
     */
    public final ForgeConfigSpec.DoubleValue thunderChainChainDecay;
    //</editor-fold>

    //<editor-fold desc="Nether Scroll">
    public final ForgeConfigSpec.DoubleValue netherSpellDamage;
    /**
     * Unlike the Gales, Frost, Ocean and Storm sections, the default servant damage here is 0.5
     * rather than 0.75.
     */
    public final ForgeConfigSpec.DoubleValue netherServantDamage;
    public final ForgeConfigSpec.DoubleValue netherServantResistance;
    /**
     * Flat points like golemArmor, within 0..10000. The pair is defined under the Night Cube
     * header of this section.
     */
    public final ForgeConfigSpec.DoubleValue netherArmor;
    public final ForgeConfigSpec.DoubleValue netherToughness;
    //</editor-fold>

    //<editor-fold desc="Knot Scroll">
    public final ForgeConfigSpec.DoubleValue knotSpellDamage;
    /**
     * Probability bounded 0..1. At 0.60, a proc happens on about three hits in five.
     */
    public final ForgeConfigSpec.DoubleValue knotWeakeningChance;
    /**
     * Adds up per proc until knotWeakeningCap is reached. At 0.01 per proc, the default cap of
     * 0.12 is reached after twelve procs, which at a 0.6 chance takes about twenty hits.
     */
    public final ForgeConfigSpec.DoubleValue knotWeakeningStep;
    /**
     * Bounded 0..1, so the most the accumulated weakening can remove is the whole stat. The bound
     * does not tie the cap to the step.
     */
    public final ForgeConfigSpec.DoubleValue knotWeakeningCap;
    /**
     * Separate, slower track for attack speed and maximum health. At 0.005 per proc it reaches its
     * 0.06 cap after twelve procs, the same count as the other track under the defaults.
     */
    public final ForgeConfigSpec.DoubleValue knotVitalWeakeningStep;
    public final ForgeConfigSpec.DoubleValue knotVitalWeakeningCap;
    //</editor-fold>

    //<editor-fold desc="Briar Scroll">
    public final ForgeConfigSpec.DoubleValue briarMaxHealth;
    /**
     * A multiplier, unlike the additive briarMaxHealth. At 1.5, a 4-point heal becomes 6. The
     * range allows 0, which would cancel received healing.
     */
    public final ForgeConfigSpec.DoubleValue briarHealingMultiplier;
    /**
     * The comparison is strict. With 20 maximum health and 0.25, regeneration needs health below
     * 5, so exactly 5 does not qualify.
     */
    public final ForgeConfigSpec.DoubleValue briarLowHealthThreshold;
    /**
     * At 0.03, a player with 20 maximum health regains 0.6 every half second, which is 1.2 per
     * second.
     */
    public final ForgeConfigSpec.DoubleValue briarPlayerHealFraction;
    /**
     * Larger than the player share by default. At 0.08, a servant with 50 maximum health regains 4
     * every half second.
     */
    public final ForgeConfigSpec.DoubleValue briarServantHealFraction;
    /**
     * Counted from 0, so the default 3 is level IV.
     */
    public final ForgeConfigSpec.IntValue briarPhotosynthesisAmplifier;
    /**
     * Measured in world days rather than ticks. A vanilla day is 24000 ticks, so day 50 begins at
     * tick 1,200,000.
     */
    public final ForgeConfigSpec.IntValue briarBeastFirstDay;
    /**
     * Checked only against its own 0..72000 range. The bounds do not require it to be later than
     * briarBeastFirstDay.
     */
    public final ForgeConfigSpec.IntValue briarBeastHighDay;
    /**
     * Each tier has its own Strength amplifier. The defaults rise from 2 to 3, which are levels
     * III and IV.
     */
    public final ForgeConfigSpec.IntValue briarBeastStrengthAmplifier;
    public final ForgeConfigSpec.IntValue briarBeastHighStrengthAmplifier;
    /**
     * Capped at 3 instead of 255. Vanilla Resistance removes 20% of damage per level, so amplifier
     * 3 is level IV at 80%, while amplifier 4 would reach 100%. The defaults 1 and 2 give 40% and
     * 60%.
     */
    public final ForgeConfigSpec.IntValue briarBeastResistanceAmplifier;
    public final ForgeConfigSpec.IntValue briarBeastHighResistanceAmplifier;
    /**
     * The default 1 is level II, and the high tier's 2 is level III.
     */
    public final ForgeConfigSpec.IntValue briarBeastRegenerationAmplifier;
    public final ForgeConfigSpec.IntValue briarBeastHighRegenerationAmplifier;
    //</editor-fold>

    //<editor-fold desc="Illager Scroll">
    public final ForgeConfigSpec.DoubleValue illagerTrainingBaseDamage;
    /**
     * Training entries come in four pairs: a base share plus a per-weight share for attack damage,
     * maximum health, spell damage and servant damage. Per their descriptions, the base shares
     * give nothing before any training.
     */
    public final ForgeConfigSpec.DoubleValue illagerTrainingDamagePerWeight;
    public final ForgeConfigSpec.DoubleValue illagerTrainingBaseHealth;
    public final ForgeConfigSpec.DoubleValue illagerTrainingHealthPerWeight;
    public final ForgeConfigSpec.DoubleValue illagerTrainingBaseSpellDamage;
    public final ForgeConfigSpec.DoubleValue illagerTrainingSpellDamagePerWeight;
    public final ForgeConfigSpec.DoubleValue illagerTrainingBaseServantDamage;
    public final ForgeConfigSpec.DoubleValue illagerTrainingServantDamagePerWeight;
    /**
     * Squad tiers sit at 3, 6 and 10 members, and each tier has a damage entry and a resistance
     * entry. The defaults rise from 0.15 to 0.3 to 0.5 for damage and from 0.1 to 0.2 to 0.3 for
     * resistance, but the bounds do not enforce that order.
     */
    public final ForgeConfigSpec.DoubleValue illagerSquadDamage3;
    /**
     * Resistance entries stop at 1.0, while the damage entries of the same tiers accept up to 100.
     */
    public final ForgeConfigSpec.DoubleValue illagerSquadResistance3;
    public final ForgeConfigSpec.DoubleValue illagerSquadDamage6;
    public final ForgeConfigSpec.DoubleValue illagerSquadResistance6;
    public final ForgeConfigSpec.DoubleValue illagerSquadDamage10;
    public final ForgeConfigSpec.DoubleValue illagerSquadResistance10;
    /**
     * Range is 0..32 and the default already sits at the maximum, so the radius can only be
     * lowered.
     */
    public final ForgeConfigSpec.DoubleValue illagerSquadRadius;
    //</editor-fold>

    //<editor-fold desc="Nameless Scroll">
    public final ForgeConfigSpec.DoubleValue namelessNeutralityHealthRatio;
    /**
     * Declared after namelessNeutralityHealthRatio, which is the only entry of this section under
     * the Base header's first line.
     */
    public final ForgeConfigSpec.DoubleValue namelessSpellDamage;
    public final ForgeConfigSpec.DoubleValue namelessServantDamage;
    public final ForgeConfigSpec.DoubleValue namelessServantResistance;
    /**
     * Corrected counterparts of the two ordinary servant entries. Their defaults of 0.75 and 0.30
     * are higher than the ordinary 0.5 and 0.25.
     */
    public final ForgeConfigSpec.DoubleValue namelessCorrectedServantDamage;
    public final ForgeConfigSpec.DoubleValue namelessCorrectedServantResistance;
    /**
     * Integer starting at 1, so each equipment piece costs at least one unit of soul energy.
     */
    public final ForgeConfigSpec.IntValue namelessArmorCost;
    //</editor-fold>

    //<editor-fold desc="Transfix Scroll">
    public final ForgeConfigSpec.DoubleValue transfixOutgoing;
    /**
     * Outgoing and incoming shares each come in an ordinary and a corrected form. By default the
     * correction raises outgoing from 0.5 to 0.6 and lowers incoming from 0.5 to 0.25.
     */
    public final ForgeConfigSpec.DoubleValue transfixCorrectedOutgoing;
    /**
     * At 0.5, a 10-damage hit splits into 5 that bypasses defenses and 5 that does not.
     */
    public final ForgeConfigSpec.DoubleValue transfixIncoming;
    public final ForgeConfigSpec.DoubleValue transfixCorrectedIncoming;
    /**
     * At 0.20, a fifth of False Justice damage becomes pure damage, and 0 turns the conversion
     * off.
     */
    public final ForgeConfigSpec.DoubleValue transfixFalseJusticePureFraction;
    //</editor-fold>

    //<editor-fold desc="Forbidden Scroll">
    public final ForgeConfigSpec.IntValue forbiddenExtraSlots;
    /**
     * Both slot counts are integers from 0 to 8. The defaults give one extra slot, or two when
     * corrected.
     */
    public final ForgeConfigSpec.IntValue forbiddenCorrectedExtraSlots;
    //</editor-fold>

    //<editor-fold desc="Unholy Scroll">
    public final ForgeConfigSpec.DoubleValue unholyServantDamageCoefficient;
    /**
     * Both coefficients scale a base value. At 0.85, the servant gets 85% of the base
     * invulnerability-frame reduction.
     */
    public final ForgeConfigSpec.DoubleValue unholyServantInvulCoefficient;
    /**
     * Built by a nested ItemConfig.UnholyScroll rather than by a define call in this class; it is
     * the last assignment in the constructor.
     */
    public final ItemConfig.UnholyScroll unholyScroll;
    //</editor-fold>

    public ScrollsConfig(ForgeConfigSpec.Builder builder) {
        // push splits the dotted path on its dots, so this enters two levels, scrolls and then
        // rampaging_scroll. The comment given just before push is attached to that innermost
        // section, with each string on its own comment line.
        builder.comment("Rampaging Scroll", "\u72c2\u66b4\u79d8\u5377").push("scrolls.rampaging_scroll");

        // comment must come before defineInRange: it stores text that the next define consumes,
        // and defineInRange then returns the DoubleValue handle. The divider strings become part
        // of this entry's comment, not separate entries.
        rampagingDamage = builder
                .comment(
                        "--- Base / shared effects ---",
                        "Ordinary servant damage addition.",
                        "--- \u57fa\u7840\uff0f\u5171\u7528\u6548\u679c ---",
                        "\u666e\u901a\u5f62\u6001\u7684\u4ec6\u4ece\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "rampagingDamage",
                        0.6D,
                        0.0D,
                        100.0D);

        // Upper bound of 1.0 instead of the damage entry's 100.0, since a share removing more than
        // all armor has no meaning.
        rampagingArmorPenalty = builder
                .comment(
                        "Fraction removed from servant armor.",
                        "\u4ece\u4ec6\u4ece\u62a4\u7532\u4e2d\u6263\u9664\u7684\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "rampagingArmorPenalty",
                        0.6D,
                        0.0D,
                        1.0D);

        // Opens the Night Cube part of the section. The divider lines travel with this first
        // corrected entry's comment.
        rampagingLeechHealth = builder
                .comment(
                        "--- Night Cube corrections ---",
                        "Corrected Leeching activates below this health fraction.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---",
                        "\u4fee\u6b63\u5438\u8840\u5728\u751f\u547d\u4f4e\u4e8e\u6b64\u6bd4\u4f8b\u65f6\u6fc0\u6d3b\u3002")
                .defineInRange(
                        "rampagingLeechHealth",
                        0.2D,
                        0.0D,
                        1.0D);

        rampagingMissingHealthDamage = builder
                .comment(
                        "Corrected Rampaging Scroll damage bonus per missing-health fraction.",
                        "\u72c2\u66b4\u79d8\u5377\u4fee\u6b63\uff1a\u6bcf\u5355\u4f4d\u7f3a\u5931\u751f\u547d\u6bd4\u4f8b\u589e\u52a0\u7684\u4f24\u5bb3\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "rampagingMissingHealthDamage",
                        1.0D,
                        0.0D,
                        100.0D);

        // Pops both levels pushed above. With pop(1), the next push would nest inside
        // rampaging_scroll and put the golem keys under
        // scrolls.rampaging_scroll.scrolls.golem_scroll.
        builder.pop(2);
        // Every following section repeats the same steps: comment, two-level push, defines,
        // pop(2).
        builder.comment("Golem Scroll", "\u9b54\u50cf\u79d8\u5377").push("scrolls.golem_scroll");

        // Flat point entries such as this one take 10000 as their upper bound.
        golemArmor = builder
                .comment(
                        "--- Base / shared effects ---",
                        "Ordinary armor addition.",
                        "--- \u57fa\u7840\uff0f\u5171\u7528\u6548\u679c ---",
                        "\u666e\u901a\u5f62\u6001\u7684\u56fa\u5b9a\u62a4\u7532\u52a0\u503c\u3002")
                .defineInRange(
                        "golemArmor",
                        8.0D,
                        0.0D,
                        10000.0D);

        golemToughness = builder
                .comment("Ordinary armor toughness addition.", "\u666e\u901a\u5f62\u6001\u7684\u56fa\u5b9a\u62a4\u7532\u97e7\u6027\u52a0\u503c\u3002")
                .defineInRange("golemToughness", 6.0D, 0.0D, 10000.0D);

        golemCorrectedArmor = builder
                .comment("--- Night Cube corrections ---", "Corrected armor multiplier addition.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---", "\u4fee\u6b63\u5f62\u6001\u7684\u62a4\u7532\u500d\u7387\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange("golemCorrectedArmor", 0.25D, 0.0D, 100.0D);

        golemCorrectedToughness = builder
                .comment(
                        "Corrected toughness multiplier addition.",
                        "\u4fee\u6b63\u5f62\u6001\u7684\u97e7\u6027\u500d\u7387\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "golemCorrectedToughness",
                        0.2D,
                        0.0D,
                        100.0D);

        // goety:buff is a registry id, and per the description only that effect's levels count
        // toward the bonus.
        golemDamagePerBuffLevel = builder
                .comment(
                        "Corrected damage addition per goety:buff level, excluding other beneficial effects.",
                        "\u4fee\u6b63\u5f62\u6001\u6bcf\u7ea7goety:buff\u6548\u679c\u7684\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\uff0c\u4e0d\u7edf\u8ba1\u5176\u5b83\u6b63\u9762\u6548\u679c\u3002")
                .defineInRange("golemDamagePerBuffLevel", 0.25D, 0.0D, 100.0D);

        // Passing int arguments to defineInRange yields an IntValue instead of a DoubleValue.
        golemMaxBuffLevels = builder
                .comment(
                        "Maximum contributing displayed level of goety:buff.",
                        "\u8ba1\u5165\u4f24\u5bb3\u7684goety:buff\u6548\u679c\u7b49\u7ea7\u4e0a\u9650\u3002")
                .defineInRange(
                        "golemMaxBuffLevels",
                        10,
                        1, 255);

        builder.pop(2);
        builder.comment("Golden Scroll", "\u9ec4\u91d1\u79d8\u5377").push("scrolls.golden_scroll");

        goldenLuck = builder
                .comment("--- Base / shared effects ---", "Ordinary luck multiplier addition.",
                        "--- \u57fa\u7840\uff0f\u5171\u7528\u6548\u679c ---", "\u666e\u901a\u5f62\u6001\u7684\u5e78\u8fd0\u500d\u7387\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange("goldenLuck", 0.15D, 0.0D, 100.0D);

        // define with a boolean default yields a BooleanValue and takes no range.
        goldenChestRerollEnabled = builder
                .comment(
                        "Enable Golden Scroll chest loot rerolling when a token or die is slotted.",
                        "\u88c5\u5165\u547d\u8fd0\u7b79\u7801\u6216\u9ec4\u91d1\u9ab0\u65f6\uff0c\u542f\u7528\u9ec4\u91d1\u79d8\u5377\u7684\u5f00\u7bb1\u91cd\u6295\u673a\u5236\u3002")
                .define("goldenChestRerollEnabled", true);

        goldenPointsToExtraRollsMultiplier = builder
                .comment(
                        "Multiplier converting non-backlash roll points into extra loot rounds; full rounds roll normally, and any fractional remainder rolls one extra table pass retaining that fraction of generated stacks at random; 0 disables point-based rounds.",
                        "\u975e\u53cd\u566c\u70b9\u6570\u6362\u7b97\u4e3a\u989d\u5916\u6218\u5229\u54c1\u8f6e\u6570\u7684\u6bd4\u4f8b\uff08\u6574\u6570\u90e8\u5206\u5b8c\u6574\u62bd\u53d6\uff0c\u5c0f\u6570\u90e8\u5206\u518d\u62bd\u4e00\u8f6e\u540e\u6309\u6bd4\u4f8b\u968f\u673a\u4fdd\u7559\u7269\u54c1\u5806\u3001\u5254\u9664\u5176\u4f59\uff09\uff1b0\u5173\u95ed\u70b9\u6570\u6362\u7b97\u3002")
                .defineInRange("goldenPointsToExtraRollsMultiplier", 0.3D, 0.0D, 10.0D);

        goldenMaxEffectiveExtraRolls = builder
                .comment(
                        "Maximum effective extra loot table rolls applied per chest; 0 grants no extra rolls.",
                        "\u5355\u4e2a\u5b9d\u7bb1\u5b9e\u9645\u751f\u6548\u7684\u6700\u5927\u989d\u5916\u6218\u5229\u54c1\u8868\u62bd\u53d6\u8f6e\u6570\uff1b0\u8868\u793a\u4e0d\u8ffd\u52a0\u989d\u5916\u8f6e\u6570\u3002")
                .defineInRange("goldenMaxEffectiveExtraRolls", 21, 0, 200);

        goldenBacklashSwallowFraction = builder
                .comment(
                        "Fraction of newly generated chest stacks swallowed on unwarded backlash; 0 disables swallowing.",
                        "\u672a\u5e87\u62a4\u53cd\u566c\u65f6\u541e\u6ca1\u539f\u7bb1\u65b0\u751f\u6210\u6218\u5229\u54c1\u683c\u7684\u6bd4\u4f8b\uff1b0\u5173\u95ed\u541e\u7bb1\u3002")
                .defineInRange("goldenBacklashSwallowFraction", 1.0D, 0.0D, 1.0D);

        goldenBacklashCondenseDoomBottles = builder
                .comment(
                        "Condense one Bottle of Doom in place for each swallowed chest stack.",
                        "\u53cd\u566c\u541e\u7bb1\u540e\uff0c\u5728\u6bcf\u4e2a\u88ab\u541e\u683c\u539f\u5730\u51dd\u7ed3\u4e00\u74f6\u5384\u8fd0\u4e4b\u74f6\u3002")
                .define("goldenBacklashCondenseDoomBottles", true
                );

        // Capped at 20, while goldenMaxEffectiveExtraRolls allows up to 200. The two bounds are
        // independent of each other.
        goldenCorrectedBonusRounds = builder
                .comment(
                        "--- Night Cube corrections ---",
                        "Extra loot rounds added per chest while corrected, including on warded low rolls; 0 keeps correction as pure backlash protection.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---",
                        "\u4fee\u6b63\u5f62\u6001\u6bcf\u6b21\u5f00\u7bb1\u989d\u5916\u8ffd\u52a0\u7684\u6218\u5229\u54c1\u8f6e\u6570\uff0c\u542b\u4f4e\u70b9\u5e87\u62a4\u4fdd\u5e95\uff1b0\u8868\u793a\u4ec5\u5e87\u62a4\u539f\u7bb1\u4e0d\u88ab\u541e\uff0c\u4e0d\u989d\u5916\u9001\u8f6e\u3002")
                .defineInRange("goldenCorrectedBonusRounds", 0, 0, 20);

        // Each section closes with pop(2) before the next push. A single unbalanced push or pop
        // would shift every later section and the final pop.
        builder.pop(2);

        builder.comment("Gales Scroll", "\u70c8\u98ce\u79d8\u5377").push("scrolls.gales_scroll");

        galesSpellDamage = builder
                .comment(
                        "--- Base / shared effects ---",
                        "gales ordinary spell damage addition.",
                        "--- \u57fa\u7840\uff0f\u5171\u7528\u6548\u679c ---",
                        "\u70c8\u98ce\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u6cd5\u672f\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "galesSpellDamage",
                        0.5D,
                        0.0D,
                        100.0D);

        galesServantDamage = builder
                .comment(
                        "gales ordinary school servant damage addition.",
                        "\u70c8\u98ce\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u5bf9\u5e94\u6d41\u6d3e\u4ec6\u4ece\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "galesServantDamage",
                        0.75D,
                        0.0D,
                        100.0D);

        galesServantResistance = builder
                .comment(
                        "gales ordinary school servant damage resistance.",
                        "\u70c8\u98ce\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u5bf9\u5e94\u6d41\u6d3e\u4ec6\u4ece\u51cf\u4f24\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "galesServantResistance",
                        0.25D,
                        0.0D,
                        1.0D);

        // The lower bound of 0.001 keeps the height step above zero, so no height difference of
        // zero can be configured for the +100% share.
        galesHeightPerBonus = builder
                .comment(
                        "--- Night Cube corrections ---",
                        "Height difference yielding +100% corrected damage.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---",
                        "\u4fee\u6b63\u4f24\u5bb3\u589e\u52a0100%\u6240\u9700\u7684\u9ad8\u5ea6\u5dee\uff0c\u5355\u4f4d\u683c\u3002")
                .defineInRange(
                        "galesHeightPerBonus",
                        12.0D,
                        0.001D,
                        1024.0D);

        galesMaxHeightBonus = builder
                .comment(
                        "Maximum corrected height damage addition.",
                        "\u4fee\u6b63\u9ad8\u5ea6\u4f24\u5bb3\u52a0\u6210\u7684\u6bd4\u4f8b\u4e0a\u9650\u3002")
                .defineInRange(
                        "galesMaxHeightBonus",
                        2.0D,
                        0.0D,
                        100.0D);

        builder.pop(2);
        builder.comment("Frost Scroll", "\u971c\u51bb\u79d8\u5377").push("scrolls.frost_scroll");

        frostSpellDamage = builder
                .comment(
                        "--- Base / shared effects ---",
                        "frost ordinary spell damage addition.",
                        "--- \u57fa\u7840\uff0f\u5171\u7528\u6548\u679c ---",
                        "\u971c\u51bb\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u6cd5\u672f\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "frostSpellDamage",
                        0.5D,
                        0.0D,
                        100.0D);

        frostServantDamage = builder
                .comment(
                        "frost ordinary school servant damage addition.",
                        "\u971c\u51bb\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u5bf9\u5e94\u6d41\u6d3e\u4ec6\u4ece\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "frostServantDamage",
                        0.75D,
                        0.0D,
                        100.0D);

        frostServantResistance = builder
                .comment(
                        "frost ordinary school servant damage resistance.",
                        "\u971c\u51bb\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u5bf9\u5e94\u6d41\u6d3e\u4ec6\u4ece\u51cf\u4f24\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "frostServantResistance",
                        0.25D,
                        0.0D,
                        1.0D);

        frostCorrectionHardFreezeChance = builder
                .comment(
                        "--- Night Cube corrections ---",
                        "Corrected Frost Scroll hard-freeze chance.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---",
                        "\u971c\u51bb\u79d8\u5377\u4fee\u6b63\u5f62\u6001\u7684\u786c\u51bb\u7ed3\u89e6\u53d1\u6982\u7387\u3002")
                .defineInRange(
                        "frostCorrectionHardFreezeChance",
                        0.10D,
                        0.0D,
                        1.0D);

        frostCorrectionHardFreezeAmplifier = builder
                .comment(
                        "Corrected Frost Scroll hard-freeze amplifier; 0 means level I.",
                        "\u971c\u51bb\u79d8\u5377\u4fee\u6b63\u5f62\u6001\u7684\u786c\u51bb\u7ed3\u5f3a\u5ea6\uff1b0\u8868\u793a\u4e00\u7ea7\u3002")
                .defineInRange(
                        "frostCorrectionHardFreezeAmplifier",
                        1,
                        0, 255);

        builder.pop(2);
        builder.comment("Ocean Scroll", "\u6d77\u6d0b\u79d8\u5377").push("scrolls.ocean_scroll");

        oceanSpellDamage = builder
                .comment(
                        "--- Base / shared effects ---",
                        "ocean ordinary spell damage addition.",
                        "--- \u57fa\u7840\uff0f\u5171\u7528\u6548\u679c ---",
                        "\u6d77\u6d0b\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u6cd5\u672f\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "oceanSpellDamage",
                        0.5D,
                        0.0D,
                        100.0D);

        oceanServantDamage = builder
                .comment(
                        "ocean ordinary school servant damage addition.",
                        "\u6d77\u6d0b\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u5bf9\u5e94\u6d41\u6d3e\u4ec6\u4ece\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "oceanServantDamage",
                        0.75D,
                        0.0D,
                        100.0D);

        oceanServantResistance = builder
                .comment(
                        "ocean ordinary school servant damage resistance.",
                        "\u6d77\u6d0b\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u5bf9\u5e94\u6d41\u6d3e\u4ec6\u4ece\u51cf\u4f24\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "oceanServantResistance",
                        0.25D,
                        0.0D,
                        1.0D);

        // Only entry in this section's Night Cube part.
        oceanMaxHitHealthFraction = builder
                .comment(
                        "--- Night Cube corrections ---",
                        "Ocean Scroll maximum incoming hit as a maximum-health fraction.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---",
                        "\u6d77\u6d0b\u79d8\u5377\u5355\u6b21\u53d7\u51fb\u4f24\u5bb3\u7684\u6700\u5927\u751f\u547d\u6bd4\u4f8b\u4e0a\u9650\u3002")
                .defineInRange(
                        "oceanMaxHitHealthFraction",
                        0.49D,
                        0.001D,
                        1.0D);

        builder.pop(2);
        // The displayed section title reads Storm Scroll, but the path and the field names use
        // thunder, so these keys sit under scrolls.thunder_scroll.
        builder.comment("Storm Scroll", "\u66b4\u98ce\u79d8\u5377").push("scrolls.thunder_scroll");

        thunderSpellDamage = builder
                .comment(
                        "--- Base / shared effects ---",
                        "thunder ordinary spell damage addition.",
                        "--- \u57fa\u7840\uff0f\u5171\u7528\u6548\u679c ---",
                        "\u66b4\u98ce\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u6cd5\u672f\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "thunderSpellDamage",
                        0.5D,
                        0.0D,
                        100.0D);

        thunderServantDamage = builder
                .comment(
                        "thunder ordinary school servant damage addition.",
                        "\u66b4\u98ce\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u5bf9\u5e94\u6d41\u6d3e\u4ec6\u4ece\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "thunderServantDamage",
                        0.75D,
                        0.0D,
                        100.0D);

        thunderServantResistance = builder
                .comment(
                        "thunder ordinary school servant damage resistance.",
                        "\u66b4\u98ce\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u5bf9\u5e94\u6d41\u6d3e\u4ec6\u4ece\u51cf\u4f24\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "thunderServantResistance",
                        0.25D,
                        0.0D,
                        1.0D);

        // The chain entries start here and run in order: base values, thunderstorm adjustments,
        // then the two decays.
        thunderChainBaseJumps = builder
                .comment(
                        "--- Night Cube corrections ---",
                        "Base lightning-chain jump count.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---",
                        "\u95ea\u7535\u94fe\u57fa\u7840\u8df3\u8dc3\u6b21\u6570"
                ).defineInRange(
                        "thunderChainBaseJumps",
                        5,
                        1, 100);

        thunderChainBaseRadius = builder
                .comment(
                        "Base lightning-chain target radius in blocks.",
                        "\u95ea\u7535\u94fe\u57fa\u7840\u7d22\u654c\u534a\u5f84"
                ).defineInRange(
                        "thunderChainBaseRadius",
                        6.0D,
                        1.0D, 128.0D);

        thunderChainBaseDamageMultiplier = builder
                .comment(
                        "Base lightning-chain damage multiplier.",
                        "\u95ea\u7535\u94fe\u57fa\u7840\u4f24\u5bb3\u500d\u7387"
                ).defineInRange(
                        "thunderChainBaseDamageMultiplier",
                        0.9D,
                        0.0D, 100.0D);

        thunderChainThunderRadiusBonus = builder
                .comment(
                        "Target radius addition during thunderstorms, in blocks.",
                        "\u96f7\u96e8\u5929\u534a\u5f84\u989d\u5916\u589e\u52a0\u91cf"
                ).defineInRange(
                        "thunderChainThunderRadiusBonus",
                        1.5D,
                        0.0D, 64.0D);

        thunderChainThunderJumpsMultiplier = builder
                .comment(
                        "Jump-count multiplier during thunderstorms.",
                        "\u96f7\u96e8\u5929\u8df3\u8dc3\u6b21\u6570\u4e58\u6570"
                ).defineInRange(
                        "thunderChainThunderJumpsMultiplier",
                        1.5D,
                        1.0D, 10.0D);

        thunderChainThunderDamageMultiplier = builder
                .comment(
                        "Damage multiplier during thunderstorms.",
                        "\u96f7\u96e8\u5929\u4f24\u5bb3\u500d\u7387\u4e58\u6570"
                ).defineInRange(
                        "thunderChainThunderDamageMultiplier",
                        1.25D,
                        0.0D, 10.0D);

        thunderChainWaterDecay = builder
                .comment(
                        "Lightning-chain damage retention multiplier when either endpoint entity is in water; replaces the ordinary decay.",
                        "\u95ea\u7535\u94fe\u4f20\u9012\u4e24\u7aef\u81f3\u5c11\u4e00\u5b9e\u4f53\u5728\u6c34\u4e2d\u65f6\u7684\u4f24\u5bb3\u4fdd\u7559\u500d\u7387\uff0c\u4e0e\u666e\u901a\u8870\u51cf\u62e9\u4e00\u4f7f\u7528\u3002"
                ).defineInRange(
                        "thunderChainWaterDecay",
                        0.90D,
                        0.0D, 1.0D);

        thunderChainChainDecay = builder
                .comment(
                        "Lightning-chain damage retention multiplier when neither endpoint entity is in water; does not multiply the water decay.",
                        "\u95ea\u7535\u94fe\u4f20\u9012\u4e24\u7aef\u5747\u4e0d\u5728\u6c34\u4e2d\u65f6\u7684\u4f24\u5bb3\u4fdd\u7559\u500d\u7387\uff0c\u4e0d\u4e0e\u6c34\u4e2d\u8870\u51cf\u53e0\u4e58\u3002"
                ).defineInRange(
                        "thunderChainChainDecay",
                        0.75D,
                        0.0D, 1.0D);

        builder.pop(2);
        builder.comment("Nether Scroll", "\u4e0b\u754c\u79d8\u5377").push("scrolls.nether_scroll");

        netherSpellDamage = builder
                .comment(
                        "--- Base / shared effects ---",
                        "nether ordinary spell damage addition.",
                        "--- \u57fa\u7840\uff0f\u5171\u7528\u6548\u679c ---",
                        "\u4e0b\u754c\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u6cd5\u672f\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "netherSpellDamage",
                        0.5D,
                        0.0D,
                        100.0D);

        netherServantDamage = builder
                .comment(
                        "nether ordinary school servant damage addition.",
                        "\u4e0b\u754c\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u5bf9\u5e94\u6d41\u6d3e\u4ec6\u4ece\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "netherServantDamage",
                        0.5D,
                        0.0D,
                        100.0D);

        netherServantResistance = builder
                .comment(
                        "nether ordinary school servant damage resistance.",
                        "\u4e0b\u754c\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u5bf9\u5e94\u6d41\u6d3e\u4ec6\u4ece\u51cf\u4f24\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "netherServantResistance",
                        0.25D,
                        0.0D,
                        1.0D);

        // Flat armor and toughness for this scroll are placed under the Night Cube header rather
        // than the Base header.
        netherArmor = builder
                .comment(
                        "--- Night Cube corrections ---",
                        "Flat armor granted by the Nether Scroll.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---",
                        "\u4e0b\u754c\u79d8\u5377\u63d0\u4f9b\u7684\u56fa\u5b9a\u62a4\u7532\u3002")
                .defineInRange(
                        "netherArmor",
                        6.0D,
                        0.0D,
                        10000.0D);

        netherToughness = builder
                .comment(
                        "Flat armor toughness granted by the Nether Scroll.",
                        "\u4e0b\u754c\u79d8\u5377\u63d0\u4f9b\u7684\u56fa\u5b9a\u62a4\u7532\u97e7\u6027\u3002")
                .defineInRange(
                        "netherToughness",
                        6.0D, 0.0D, 10000.0D);

        builder.pop(2);
        builder.comment("Knot Scroll", "\u6b7b\u7ed3\u79d8\u5377").push("scrolls.knot_scroll");

        knotSpellDamage = builder
                .comment(
                        "--- Base / shared effects ---",
                        "knot ordinary spell damage addition.",
                        "--- \u57fa\u7840\uff0f\u5171\u7528\u6548\u679c ---",
                        "\u6b7b\u7ed3\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u6cd5\u672f\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "knotSpellDamage",
                        0.75D,
                        0.0D,
                        100.0D);

        knotWeakeningChance = builder
                .comment(
                        "--- Night Cube corrections ---",
                        "Knot Scroll weakening proc probability from 0 to 1.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---",
                        "\u6b7b\u7ed3\u79d8\u5377\u865a\u5f31\u89e6\u53d1\u6982\u7387\uff0c0\u81f31\u3002")
                .defineInRange(
                        "knotWeakeningChance",
                        0.60D,
                        0.0D,
                        1.0D);

        knotWeakeningStep = builder
                .comment(
                        "Knot Scroll weakening fraction added per proc to attack damage, movement speed, armor and toughness.",
                        "\u6b7b\u7ed3\u79d8\u5377\u6bcf\u6b21\u89e6\u53d1\u5bf9\u653b\u51fb\u4f24\u5bb3\u3001\u79fb\u52a8\u901f\u5ea6\u3001\u62a4\u7532\u548c\u97e7\u6027\u589e\u52a0\u7684\u524a\u5f31\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "knotWeakeningStep",
                        0.01D,
                        0.0D,
                        1.0D);

        knotWeakeningCap = builder
                .comment(
                        "Knot Scroll accumulated weakening fraction cap for attack damage, movement speed, armor and toughness.",
                        "\u6b7b\u7ed3\u79d8\u5377\u5bf9\u653b\u51fb\u4f24\u5bb3\u3001\u79fb\u52a8\u901f\u5ea6\u3001\u62a4\u7532\u548c\u97e7\u6027\u7684\u7d2f\u8ba1\u524a\u5f31\u6bd4\u4f8b\u4e0a\u9650\u3002")
                .defineInRange(
                        "knotWeakeningCap",
                        0.12D,
                        0.0D,
                        1.0D);

        knotVitalWeakeningStep = builder
                .comment(
                        "Knot Scroll vital weakening fraction added per proc to attack speed and maximum health.",
                        "\u6b7b\u7ed3\u79d8\u5377\u6bcf\u6b21\u89e6\u53d1\u5bf9\u653b\u51fb\u901f\u5ea6\u548c\u6700\u5927\u751f\u547d\u589e\u52a0\u7684\u524a\u5f31\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "knotVitalWeakeningStep",
                        0.005D,
                        0.0D,
                        1.0D);

        knotVitalWeakeningCap = builder
                .comment(
                        "Knot Scroll accumulated vital weakening fraction cap for attack speed and maximum health.",
                        "\u6b7b\u7ed3\u79d8\u5377\u5bf9\u653b\u51fb\u901f\u5ea6\u548c\u6700\u5927\u751f\u547d\u7684\u7d2f\u8ba1\u524a\u5f31\u6bd4\u4f8b\u4e0a\u9650\u3002")
                .defineInRange(
                        "knotVitalWeakeningCap",
                        0.06D,
                        0.0D,
                        1.0D);

        builder.pop(2);
        builder.comment("Briar Scroll", "\u8537\u8587\u79d8\u5377").push("scrolls.briar_scroll");

        // Share of maximum health, bounded 0..100. At 0.2, a holder with 20 maximum health gains 4
        // points of capacity, with no healing to fill them.
        briarMaxHealth = builder
                .comment(
                        "--- Base / shared effects ---",
                        "Briar Scroll maximum-health bonus fraction; grants no healing.",
                        "--- \u57fa\u7840\uff0f\u5171\u7528\u6548\u679c ---",
                        "\u8537\u8587\u79d8\u5377\u7684\u6700\u5927\u751f\u547d\u52a0\u6210\u6bd4\u4f8b\uff1b\u4e0d\u56de\u590d\u751f\u547d\u3002")
                .defineInRange(
                        "briarMaxHealth",
                        0.2D,
                        0.0D,
                        100.0D);

        briarHealingMultiplier = builder
                .comment(
                        "Briar Scroll healing-received multiplier.",
                        "\u8537\u8587\u79d8\u5377\u7684\u53d7\u5230\u6cbb\u7597\u500d\u7387\u3002")
                .defineInRange(
                        "briarHealingMultiplier",
                        1.5D,
                        0.0D, 100.0D);

        briarLowHealthThreshold = builder
                .comment(
                        "--- Night Cube corrections ---",
                        "Corrected regeneration requires health strictly below this fraction.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---",
                        "\u4fee\u6b63\u518d\u751f\u4ec5\u5728\u751f\u547d\u4e25\u683c\u4f4e\u4e8e\u6b64\u6bd4\u4f8b\u65f6\u751f\u6548\u3002")
                .defineInRange(
                        "briarLowHealthThreshold",
                        0.25D,
                        0.0D,
                        1.0D);

        briarPlayerHealFraction = builder
                .comment(
                        "Corrected Briar Scroll player maximum-health fraction healed every half second.",
                        "\u8537\u8587\u79d8\u5377\u4fee\u6b63\uff1a\u6bcf\u534a\u79d2\u56de\u590d\u7684\u73a9\u5bb6\u6700\u5927\u751f\u547d\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "briarPlayerHealFraction",
                        0.03D,
                        0.0D, 1.0D);

        briarServantHealFraction = builder
                .comment(
                        "Corrected Briar Scroll servant maximum-health fraction healed every half second.",
                        "\u8537\u8587\u79d8\u5377\u4fee\u6b63\uff1a\u6bcf\u534a\u79d2\u56de\u590d\u7684\u4ec6\u4ece\u6700\u5927\u751f\u547d\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "briarServantHealFraction",
                        0.08D,
                        0.0D, 1.0D);

        // Amplifiers in this section are counted from 0 like potion levels, so adding one gives
        // the displayed level.
        briarPhotosynthesisAmplifier = builder
                .comment(
                        "Briar Scroll Photosynthesis amplifier; 0 means level I.",
                        "\u8537\u8587\u79d8\u5377\u5149\u5408\u4f5c\u7528\u5f3a\u5ea6\uff0c0\u8868\u793a\u4e00\u7ea7\u3002"
                ).defineInRange(
                        "briarPhotosynthesisAmplifier",
                        3, 0, 255
                );

        // Both day thresholds share the range 0..72000.
        briarBeastFirstDay = builder.comment(
                        "World day at which the first Briar beast bonus tier begins; not ticks.",
                        "\u8537\u8587\u79d8\u5377\u91ce\u517d\u9996\u6863\u589e\u76ca\u5f00\u59cb\u7684\u4e16\u754c\u5929\u6570\uff0c\u4e0d\u662ftick\u3002"
                ).defineInRange(
                        "briarBeastFirstDay",
                        50,
                        0, 72000
                );

        briarBeastHighDay = builder.comment(
                        "World day at which the high Briar beast bonus tier begins; not ticks.",
                        "\u8537\u8587\u79d8\u5377\u91ce\u517d\u9ad8\u6863\u589e\u76ca\u5f00\u59cb\u7684\u4e16\u754c\u5929\u6570\uff0c\u4e0d\u662ftick\u3002"
                ).defineInRange(
                        "briarBeastHighDay",
                        100,
                        0, 72000
                );

        briarBeastStrengthAmplifier = builder.comment(
                "First-tier Briar beast Strength amplifier; 0 means level I.",
                "\u8537\u8587\u79d8\u5377\u91ce\u517d\u9996\u6863\u529b\u91cf\u5f3a\u5ea6\uff0c0\u8868\u793a\u4e00\u7ea7\u3002"
        ).defineInRange(
                "briarBeastStrengthAmplifier",
                2,
                0, 255
        );

        briarBeastHighStrengthAmplifier = builder.comment(
                "High-tier Briar beast Strength amplifier; 0 means level I.",
                "\u8537\u8587\u79d8\u5377\u91ce\u517d\u9ad8\u6863\u529b\u91cf\u5f3a\u5ea6\uff0c0\u8868\u793a\u4e00\u7ea7\u3002"
        ).defineInRange(
                "briarBeastHighStrengthAmplifier",
                3,
                0, 255
        );

        briarBeastResistanceAmplifier = builder.comment(
                "First-tier Briar beast Resistance amplifier; 0 means level I.",
                "\u8537\u8587\u79d8\u5377\u91ce\u517d\u9996\u6863\u6297\u6027\u5f3a\u5ea6\uff0c0\u8868\u793a\u4e00\u7ea7\u3002"
        ).defineInRange(
                "briarBeastResistanceAmplifier",
                1,
                0, 3
        );

        briarBeastHighResistanceAmplifier = builder.comment(
                "High-tier Briar beast Resistance amplifier; 0 means level I.",
                "\u8537\u8587\u79d8\u5377\u91ce\u517d\u9ad8\u6863\u6297\u6027\u5f3a\u5ea6\uff0c0\u8868\u793a\u4e00\u7ea7\u3002"
        ).defineInRange(
                "briarBeastHighResistanceAmplifier",
                2,
                0, 3
        );

        briarBeastRegenerationAmplifier = builder.comment(
                "First-tier Briar beast Regeneration amplifier; 0 means level I.",
                "\u8537\u8587\u79d8\u5377\u91ce\u517d\u9996\u6863\u518d\u751f\u5f3a\u5ea6\uff0c0\u8868\u793a\u4e00\u7ea7\u3002"
        ).defineInRange(
                "briarBeastRegenerationAmplifier",
                1,
                0, 255
        );

        briarBeastHighRegenerationAmplifier = builder.comment(
                "High-tier Briar beast Regeneration amplifier; 0 means level I.",
                "\u8537\u8587\u79d8\u5377\u91ce\u517d\u9ad8\u6863\u518d\u751f\u5f3a\u5ea6\uff0c0\u8868\u793a\u4e00\u7ea7\u3002"
        ).defineInRange(
                "briarBeastHighRegenerationAmplifier",
                2,
                0, 255
        );

        builder.pop(2);
        builder.comment("Illager Scroll", "\u707e\u5384\u79d8\u5377").push("scrolls.illager_scroll");

        // This section has no Base header, so every entry from here on sits under the Night Cube
        // header.
        illagerTrainingBaseDamage = builder
                .comment(
                        "--- Night Cube corrections ---",
                        "Illager Scroll training base attack damage bonus fraction; no bonus before training.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---",
                        "\u707e\u5384\u79d8\u5377\u8bad\u7ec3\u5e26\u6765\u7684\u672c\u4eba\u653b\u51fb\u4f24\u5bb3\u57fa\u7840\u52a0\u6210\u6bd4\u4f8b\uff1b\u672a\u8bad\u7ec3\u65f6\u65e0\u52a0\u6210\u3002")
                .defineInRange(
                        "illagerTrainingBaseDamage",
                        0.1D,
                        0.0D,
                        100.0D
                );

        illagerTrainingDamagePerWeight = builder
                .comment(
                        "Illager Scroll attack damage bonus per weighted trained type; each ten-type group contributes half as much.",
                        "\u707e\u5384\u79d8\u5377\u6bcf\u4e2a\u52a0\u6743\u8bad\u7ec3\u7c7b\u578b\u589e\u52a0\u7684\u672c\u4eba\u653b\u51fb\u4f24\u5bb3\u6bd4\u4f8b\uff1b\u6bcf\u5341\u7c7b\u4e00\u7ec4\uff0c\u8d21\u732e\u9010\u7ec4\u51cf\u534a\u3002")
                .defineInRange(
                        "illagerTrainingDamagePerWeight",
                        0.04D,
                        0.0D,
                        100.0D
                );

        illagerTrainingBaseHealth = builder
                .comment(
                        "Illager Scroll training base maximum health bonus fraction; no bonus before training.",
                        "\u707e\u5384\u79d8\u5377\u8bad\u7ec3\u5e26\u6765\u7684\u6700\u5927\u751f\u547d\u57fa\u7840\u52a0\u6210\u6bd4\u4f8b\uff1b\u672a\u8bad\u7ec3\u65f6\u65e0\u52a0\u6210\u3002")
                .defineInRange(
                        "illagerTrainingBaseHealth",
                        0.1D,
                        0.0D,
                        100.0D
                );

        illagerTrainingHealthPerWeight = builder
                .comment(
                        "Illager Scroll maximum health bonus per weighted trained type; each ten-type group contributes half as much.",
                        "\u707e\u5384\u79d8\u5377\u6bcf\u4e2a\u52a0\u6743\u8bad\u7ec3\u7c7b\u578b\u589e\u52a0\u7684\u6700\u5927\u751f\u547d\u6bd4\u4f8b\uff1b\u6bcf\u5341\u7c7b\u4e00\u7ec4\uff0c\u8d21\u732e\u9010\u7ec4\u51cf\u534a\u3002")
                .defineInRange(
                        "illagerTrainingHealthPerWeight",
                        0.05D,
                        0.0D,
                        100.0D
                );

        illagerTrainingBaseSpellDamage = builder
                .comment(
                        "Illager Scroll training base spell damage bonus fraction; no bonus before training.",
                        "\u707e\u5384\u79d8\u5377\u8bad\u7ec3\u5e26\u6765\u7684\u6cd5\u672f\u4f24\u5bb3\u57fa\u7840\u52a0\u6210\u6bd4\u4f8b\uff1b\u672a\u8bad\u7ec3\u65f6\u65e0\u52a0\u6210\u3002")
                .defineInRange(
                        "illagerTrainingBaseSpellDamage",
                        0.2D,
                        0.0D,
                        100.0D
                );

        illagerTrainingSpellDamagePerWeight = builder
                .comment(
                        "Illager Scroll spell damage bonus per weighted trained type; each ten-type group contributes half as much.",
                        "\u707e\u5384\u79d8\u5377\u6bcf\u4e2a\u52a0\u6743\u8bad\u7ec3\u7c7b\u578b\u589e\u52a0\u7684\u6cd5\u672f\u4f24\u5bb3\u6bd4\u4f8b\uff1b\u6bcf\u5341\u7c7b\u4e00\u7ec4\uff0c\u8d21\u732e\u9010\u7ec4\u51cf\u534a\u3002")
                .defineInRange(
                        "illagerTrainingSpellDamagePerWeight",
                        0.08D,
                        0.0D,
                        100.0D
                );

        illagerTrainingBaseServantDamage = builder
                .comment(
                        "Illager Scroll training base servant damage bonus fraction; no bonus before training.",
                        "\u707e\u5384\u79d8\u5377\u8bad\u7ec3\u5e26\u6765\u7684\u4ec6\u4ece\u4f24\u5bb3\u57fa\u7840\u52a0\u6210\u6bd4\u4f8b\uff1b\u672a\u8bad\u7ec3\u65f6\u65e0\u52a0\u6210\u3002")
                .defineInRange(
                        "illagerTrainingBaseServantDamage",
                        0.2D,
                        0.0D,
                        100.0D
                );

        illagerTrainingServantDamagePerWeight = builder
                .comment(
                        "Illager Scroll servant damage bonus per weighted trained type; each ten-type group contributes half as much.",
                        "\u707e\u5384\u79d8\u5377\u6bcf\u4e2a\u52a0\u6743\u8bad\u7ec3\u7c7b\u578b\u589e\u52a0\u7684\u4ec6\u4ece\u4f24\u5bb3\u6bd4\u4f8b\uff1b\u6bcf\u5341\u7c7b\u4e00\u7ec4\uff0c\u8d21\u732e\u9010\u7ec4\u51cf\u534a\u3002")
                .defineInRange(
                        "illagerTrainingServantDamagePerWeight",
                        0.08D,
                        0.0D,
                        100.0D
                );

        // The squad tiers follow the training entries and are defined as damage and resistance
        // pairs in tier order.
        illagerSquadDamage3 = builder
                .comment(
                        "Damage addition for the existing 3-member squad tier.",
                        "\u73b0\u67093\u4eba\u5c0f\u961f\u6863\u4f4d\u7684\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "illagerSquadDamage3",
                        0.15D,
                        0.0D,
                        100.0D
                );

        illagerSquadResistance3 = builder
                .comment(
                        "Damage resistance for the existing 3-member squad tier.",
                        "\u73b0\u67093\u4eba\u5c0f\u961f\u6863\u4f4d\u7684\u51cf\u4f24\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "illagerSquadResistance3",
                        0.1D,
                        0.0D,
                        1.0D
                );

        illagerSquadDamage6 = builder
                .comment(
                        "Damage addition for the existing 6-member squad tier.",
                        "\u73b0\u67096\u4eba\u5c0f\u961f\u6863\u4f4d\u7684\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "illagerSquadDamage6",
                        0.3D,
                        0.0D,
                        100.0D
                );

        illagerSquadResistance6 = builder
                .comment(
                        "Damage resistance for the existing 6-member squad tier.",
                        "\u73b0\u67096\u4eba\u5c0f\u961f\u6863\u4f4d\u7684\u51cf\u4f24\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "illagerSquadResistance6",
                        0.2D,
                        0.0D,
                        1.0D
                );

        illagerSquadDamage10 = builder
                .comment(
                        "Damage addition for the existing 10-member squad tier.",
                        "\u73b0\u670910\u4eba\u5c0f\u961f\u6863\u4f4d\u7684\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "illagerSquadDamage10",
                        0.5D,
                        0.0D,
                        100.0D
                );

        illagerSquadResistance10 = builder
                .comment(
                        "Damage resistance for the existing 10-member squad tier.",
                        "\u73b0\u670910\u4eba\u5c0f\u961f\u6863\u4f4d\u7684\u51cf\u4f24\u6bd4\u4f8b\u3002")
                .defineInRange(
                        "illagerSquadResistance10",
                        0.3D,
                        0.0D,
                        1.0D
                );

        illagerSquadRadius = builder
                .comment(
                        "Illager Scroll squad-member distance, in blocks.",
                        "\u707e\u5384\u79d8\u5377\u7684\u5c0f\u961f\u6210\u5458\u8ddd\u79bb\uff0c\u5355\u4f4d\u683c\u3002")
                .defineInRange(
                        "illagerSquadRadius",
                        32.0D,
                        0.0D,
                        32.0D
                );

        builder.pop(2);
        // Split across two lines, but it follows the same comment-then-push order as the other
        // sections.
        builder.comment("Nameless Scroll", "\u65e0\u540d\u79d8\u5377")
                .push("scrolls.nameless_scroll");

        // At 2.5 with a player of 20 maximum health, undead of up to 50 maximum health fall within
        // the ratio. Per its description, bosses and retaliation are excluded.
        namelessNeutralityHealthRatio = builder
                .comment(
                        "--- Base / shared effects ---",
                        "Nameless Scroll neutrality maximum undead-to-player health ratio; excludes bosses and retaliation.",
                        "--- \u57fa\u7840\uff0f\u5171\u7528\u6548\u679c ---",
                        "\u65e0\u540d\u79d8\u5377\u4e2d\u7acb\u5224\u5b9a\uff1a\u654c\u5bf9\u4ea1\u7075\u6700\u5927\u751f\u547d\u76f8\u5bf9\u73a9\u5bb6\u6700\u5927\u751f\u547d\u7684\u4e0a\u9650\u500d\u6570\uff1b\u4e0d\u542bBoss\u548c\u8fd8\u51fb\u3002")
                .defineInRange(
                        "namelessNeutralityHealthRatio",
                        2.5D,
                        0.0D,
                        100.0D
                );

        namelessSpellDamage = builder
                .comment(
                        "Nameless Scroll spell damage addition as a fraction.",
                        "\u65e0\u540d\u79d8\u5377\u6cd5\u672f\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002"
                ).defineInRange(
                        "namelessSpellDamage",
                        0.5D,
                        0.0D, 100.0D);

        namelessServantDamage = builder
                .comment(
                        "Ordinary Nameless Scroll servant damage addition as a fraction.",
                        "\u65e0\u540d\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u4ec6\u4ece\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002"
                ).defineInRange(
                        "namelessServantDamage",
                        0.5D,
                        0.0D, 100.0D);

        namelessServantResistance = builder
                .comment(
                        "Ordinary Nameless Scroll servant damage resistance fraction.",
                        "\u65e0\u540d\u79d8\u5377\u666e\u901a\u5f62\u6001\u7684\u4ec6\u4ece\u51cf\u4f24\u6bd4\u4f8b\u3002"
                ).defineInRange(
                        "namelessServantResistance",
                        0.25D,
                        0.0D, 1.0D);

        namelessCorrectedServantDamage = builder
                .comment(
                        "--- Night Cube corrections ---",
                        "Corrected Nameless Scroll servant damage addition as a fraction.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---",
                        "\u65e0\u540d\u79d8\u5377\u4fee\u6b63\u5f62\u6001\u7684\u4ec6\u4ece\u4f24\u5bb3\u52a0\u6210\u6bd4\u4f8b\u3002"
                ).defineInRange(
                        "namelessCorrectedServantDamage",
                        0.75D,
                        0.0D, 100.0D);

        namelessCorrectedServantResistance = builder
                .comment(
                        "Corrected Nameless Scroll servant damage resistance fraction.",
                        "\u65e0\u540d\u79d8\u5377\u4fee\u6b63\u5f62\u6001\u7684\u4ec6\u4ece\u51cf\u4f24\u6bd4\u4f8b\u3002"
                ).defineInRange(
                        "namelessCorrectedServantResistance",
                        0.30D,
                        0.0D, 1.0D);

        namelessArmorCost = builder
                .comment(
                        "Nameless Scroll soul energy spent per equipment piece.",
                        "\u65e0\u540d\u79d8\u5377\u6bcf\u4ef6\u88c5\u5907\u6d88\u8017\u7684\u7075\u9b42\u80fd\u91cf\u3002"
                ).defineInRange(
                        "namelessArmorCost",
                        6,
                        1, 10000);

        builder.pop(2);
        builder.comment("Transfix Scroll", "\u8d2f\u7a7f\u79d8\u5377").push("scrolls.transfix_scroll");

        transfixOutgoing = builder
                .comment(
                        "--- Base / shared effects ---",
                        "Ordinary Transfix Scroll servant outgoing damage share bypassing defenses.",
                        "--- \u57fa\u7840\uff0f\u5171\u7528\u6548\u679c ---",
                        "\u8d2f\u7a7f\u79d8\u5377\u666e\u901a\u5f62\u6001\u4ec6\u4ece\u653b\u51fb\u7ed5\u8fc7\u9632\u5fa1\u7684\u4f24\u5bb3\u6bd4\u4f8b\u3002"
                ).defineInRange(
                        "transfixOutgoing",
                        0.5D,
                        0.0D, 1.0D);

        transfixIncoming = builder
                .comment(
                        "Ordinary Transfix Scroll servant incoming damage share bypassing defenses.",
                        "\u8d2f\u7a7f\u79d8\u5377\u666e\u901a\u5f62\u6001\u4ec6\u4ece\u53d7\u51fb\u7ed5\u8fc7\u9632\u5fa1\u7684\u4f24\u5bb3\u6bd4\u4f8b\u3002"
                ).defineInRange(
                        "transfixIncoming",
                        0.5D,
                        0.0D, 1.0D);

        // Defined between the ordinary and corrected pairs, so it falls in the Base part of this
        // section.
        transfixFalseJusticePureFraction = builder
                .comment(
                        "Transfix Scroll share of False Justice damage converted to pure damage.",
                        "\u8d2f\u7a7f\u79d8\u5377\u5c06\u865a\u4f2a\u5ba1\u5224\u4f24\u5bb3\u8f6c\u4e3a\u7eaf\u7cb9\u4f24\u5bb3\u7684\u6bd4\u4f8b\u3002"
                ).defineInRange(
                        "transfixFalseJusticePureFraction",
                        0.20D,
                        0.0D, 1.0D);

        // The corrected pair is defined after the False Justice entry, even though the fields are
        // declared in another order.
        transfixCorrectedOutgoing = builder
                .comment(
                        "--- Night Cube corrections ---",
                        "Corrected Transfix Scroll servant outgoing damage share bypassing defenses.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---",
                        "\u8d2f\u7a7f\u79d8\u5377\u4fee\u6b63\u5f62\u6001\u4ec6\u4ece\u653b\u51fb\u7ed5\u8fc7\u9632\u5fa1\u7684\u4f24\u5bb3\u6bd4\u4f8b\u3002"
                ).defineInRange(
                        "transfixCorrectedOutgoing",
                        0.6D,
                        0.0D, 1.0D);

        transfixCorrectedIncoming = builder
                .comment(
                        "Corrected Transfix Scroll servant incoming damage share bypassing defenses.",
                        "\u8d2f\u7a7f\u79d8\u5377\u4fee\u6b63\u5f62\u6001\u4ec6\u4ece\u53d7\u51fb\u7ed5\u8fc7\u9632\u5fa1\u7684\u4f24\u5bb3\u6bd4\u4f8b\u3002"
                ).defineInRange(
                        "transfixCorrectedIncoming",
                        0.25D,
                        0.0D, 1.0D);

        builder.pop(2);
        builder.comment("Forbidden Scroll", "\u7981\u4e66\u79d8\u5377").push("scrolls.forbidden_scroll");

        forbiddenExtraSlots = builder
                .comment(
                        "--- Base / shared effects ---",
                        "Ordinary Forbidden Scroll extra functional scroll slots; accessory rules handle overflow on shrink.",
                        "--- \u57fa\u7840\uff0f\u5171\u7528\u6548\u679c ---",
                        "\u7981\u4e66\u79d8\u5377\u666e\u901a\u5f62\u6001\u989d\u5916\u63d0\u4f9b\u7684\u529f\u80fd\u79d8\u5377\u69fd\u6570\uff1b\u7f29\u5bb9\u65f6\u6309\u9970\u54c1\u69fd\u89c4\u5219\u5904\u7406\u6ea2\u51fa\u3002"
                ).defineInRange(
                        "forbiddenExtraSlots",
                        1,
                        0, 8);

        forbiddenCorrectedExtraSlots = builder
                .comment(
                        "--- Night Cube corrections ---",
                        "Corrected Forbidden Scroll extra functional scroll slots; accessory rules handle overflow on shrink.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---",
                        "\u7981\u4e66\u79d8\u5377\u4fee\u6b63\u5f62\u6001\u989d\u5916\u63d0\u4f9b\u7684\u529f\u80fd\u79d8\u5377\u69fd\u6570\uff1b\u7f29\u5bb9\u65f6\u6309\u9970\u54c1\u69fd\u89c4\u5219\u5904\u7406\u6ea2\u51fa\u3002"
                ).defineInRange(
                        "forbiddenCorrectedExtraSlots",
                        2,
                        0, 8);

        builder.pop(2);
        builder.comment("Unholy Scroll", "\u4e0d\u6d01\u79d8\u5377").push("scrolls.unholy_scroll");

        // Both Unholy entries sit under the Night Cube header, with 0..100 bounds.
        unholyServantDamageCoefficient = builder
                .comment(
                        "--- Night Cube corrections ---",
                        "Unholy Scroll coefficient of the servant damage bonus relative to base damage.",
                        "--- \u6697\u591c\u7acb\u65b9\u4fee\u6b63 ---",
                        "\u4e0d\u6d01\u79d8\u5377\u7684\u4ec6\u4ece\u4f24\u5bb3\u52a0\u6210\u7cfb\u6570\uff0c\u76f8\u5bf9\u57fa\u7840\u4f24\u5bb3\u8ba1\u7b97\u3002"
                ).defineInRange(
                        "unholyServantDamageCoefficient",
                        2.5D,
                        0.0D, 100.0D);

        unholyServantInvulCoefficient = builder
                .comment(
                        "Unholy Scroll coefficient of servant invulnerability-frame reduction relative to its base value.",
                        "\u4e0d\u6d01\u79d8\u5377\u7684\u4ec6\u4ece\u65e0\u654c\u5e27\u524a\u51cf\u52a0\u6210\u7cfb\u6570\uff0c\u76f8\u5bf9\u57fa\u7840\u503c\u8ba1\u7b97\u3002"
                ).defineInRange(
                        "unholyServantInvulCoefficient",
                        0.85D,
                        0.0D, 100.0D);

        // Closes unholy_scroll and returns to the path the constructor started at.
        builder.pop(2);
        // Re-enters scrolls as a single level, so the nested constructor defines its entries
        // relative to scrolls rather than inside unholy_scroll.
        builder.push("scrolls");
        // Shares this builder. For the path to end where the constructor began after the next pop,
        // this nested constructor must leave the builder at the scrolls level it was handed.
        unholyScroll = new ItemConfig.UnholyScroll(builder);
        // This single pop matches the single-level push above, unlike the pop(2) that closes each
        // dotted section.
        builder.pop();
    }
}
