/*
 * Declares the Flawless Set options on a Forge config builder and keeps each resulting value
 * handle as a final field for other code to read. The constructor must receive the builder before
 * the spec is built. It opens a holy_armor section and fills nested damage_delay, false_justice,
 * magic_damage_bonus and ironspells subsections plus loose per-piece entries. It then closes that
 * section and opens a separate top-level holy_armor_dot section. The DOT tuning numbers are plain
 * static constants and never reach the config file.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Flawless Set configuration.
 * 无瑕套装（Flawless Set）
 */
public class HolyArmorConfig {
    // Per-piece damage delay; the total is capped at 100%.
    public final ForgeConfigSpec.IntValue damageDelayHelmet;
    public final ForgeConfigSpec.IntValue damageDelayChestplate;
    public final ForgeConfigSpec.IntValue damageDelayLeggings;
    public final ForgeConfigSpec.IntValue damageDelayBoots;

    // False Justice resistance, capped at 50%; requires enigmaticaddons.
    public final ForgeConfigSpec.IntValue falseJusticeHelmet;
    public final ForgeConfigSpec.IntValue falseJusticeChestplate;
    public final ForgeConfigSpec.IntValue falseJusticeLeggings;
    public final ForgeConfigSpec.IntValue falseJusticeBoots;

    // Per-piece additions to the Goety magic damage multiplier.
    public final ForgeConfigSpec.DoubleValue magicDamageBonusHelmet;
    public final ForgeConfigSpec.DoubleValue magicDamageBonusChestplate;
    public final ForgeConfigSpec.DoubleValue magicDamageBonusLeggings;
    public final ForgeConfigSpec.DoubleValue magicDamageBonusBoots;

    // Per-piece Focus cooldown speed addition.
    public final ForgeConfigSpec.DoubleValue focusCooldownSpeedPerPiece;

    // Magic invulnerability reduction per piece, in ticks.
    public final ForgeConfigSpec.DoubleValue magicInvulReduction;

    // Soul discount per Flawless Set piece, in percent.
    public final ForgeConfigSpec.IntValue soulDiscountPerPiece;

    // Optional irons_spellbooks attribute bonuses.
    public final ForgeConfigSpec.BooleanValue enableIronspellsBonus;
    public final ForgeConfigSpec.IntValue ironspellsMaxManaPerPiece;
    public final ForgeConfigSpec.DoubleValue ironspellsSpellPowerPerPiece;
    public final ForgeConfigSpec.DoubleValue ironspellsManaRegenPerPiece;

    // Damage-delay DOT constants.
    public static final double dotMinHurtThreshold = 0.5D;
    public static final int dotIdleGraceTicks = 200;
    public static final double dotIdleDecay = 0.985D;
    public static final int dotBatchInterval = 30;
    /**
     * Unlike its neighbours this is a config handle, assigned in the holy_armor_dot section.
     */
    public final ForgeConfigSpec.BooleanValue dotEnabled;

    /**
     * Each final handle must be assigned here exactly once or the class will not compile, and each
     * push needs a matching pop so that later sections nest at the intended depth.
     */
    public HolyArmorConfig(ForgeConfigSpec.Builder builder) {
        builder.comment("Flawless Set configuration.", "无瑕套装（Flawless Set）").push("holy_armor");

        builder.comment("Damage delayed per piece, in percent; the full-set total is capped at 100%.",
                "各部位延缓伤害的百分数；全套合计不超过100%。").push("damage_delay");
        // defineInRange bounds each piece on its own; with the defaults a full set delays 15 + 30
        // + 22 + 18 = 85 percent, under the stated 100 percent total.
        damageDelayHelmet = builder.comment("Damage-delay percent from the crown.", "头冠延缓伤害的百分数。").defineInRange("helmet", 15, 0, 100);
        damageDelayChestplate = builder.comment("Damage-delay percent from the chestplate.", "胸甲延缓伤害的百分数。").defineInRange("chestplate", 30, 0, 100);
        damageDelayLeggings = builder.comment("Damage-delay percent from the leggings.", "护腿延缓伤害的百分数。").defineInRange("leggings", 22, 0, 100);
        damageDelayBoots = builder.comment("Damage-delay percent from the boots.", "靴子延缓伤害的百分数。").defineInRange("boots", 18, 0, 100);
        builder.pop();

        builder.comment("False Justice resistance, in percent; requires enigmaticaddons, full-set total capped at 50%.",
                "虚伪审判伤害抗性的百分数；须安装enigmaticaddons，全套合计不超过50%。").push("false_justice");
        // Defaults sum to 10 + 20 + 12 + 8 = 50, exactly the stated full-set ceiling.
        falseJusticeHelmet = builder.comment("False Justice resistance percent from the crown.", "头冠对虚伪审判伤害的抗性百分数。").defineInRange("helmet", 10, 0, 100);
        falseJusticeChestplate = builder.comment("False Justice resistance percent from the chestplate.", "胸甲对虚伪审判伤害的抗性百分数。").defineInRange("chestplate", 20, 0, 100);
        falseJusticeLeggings = builder.comment("False Justice resistance percent from the leggings.", "护腿对虚伪审判伤害的抗性百分数。").defineInRange("leggings", 12, 0, 100);
        falseJusticeBoots = builder.comment("False Justice resistance percent from the boots.", "靴子对虚伪审判伤害的抗性百分数。").defineInRange("boots", 8, 0, 100);
        builder.pop();

        builder.comment("Per-piece additions to the Goety magic damage multiplier.", "各部位对Goety魔法伤害倍率的加值。").push("magic_damage_bonus");
        // These are doubles, not percents; the four defaults add 0.15 + 0.25 + 0.2 + 0.15 = 0.75
        // to the multiplier.
        magicDamageBonusHelmet = builder.comment("Magic-damage multiplier addition from the crown.", "头冠的魔法伤害倍率加值。").defineInRange("helmet", 0.15D, 0.0D, 5.0D);
        magicDamageBonusChestplate = builder.comment("Magic-damage multiplier addition from the chestplate.", "胸甲的魔法伤害倍率加值。").defineInRange("chestplate", 0.25D, 0.0D, 5.0D);
        magicDamageBonusLeggings = builder.comment("Magic-damage multiplier addition from the leggings.", "护腿的魔法伤害倍率加值。").defineInRange("leggings", 0.2D, 0.0D, 5.0D);
        magicDamageBonusBoots = builder.comment("Magic-damage multiplier addition from the boots.", "靴子的魔法伤害倍率加值。").defineInRange("boots", 0.15D, 0.0D, 5.0D);
        builder.pop();

        // Declared directly inside holy_armor, outside any subsection, so its key sits beside the
        // subsection tables.
        focusCooldownSpeedPerPiece = builder.comment(
                "Per-piece Focus cooldown speed bonus; stacks with the Sage crown and Axis Mundi.",
                "每件无瑕套装的聚晶冷却速率加成，可与贤者桂冠及几何之轴叠加。")
                .defineInRange("focusCooldownSpeedPerPiece", 0.1D, 0.0D, 1.0D);

        // A double even though it counts ticks, ranged 0 to 20 per piece.
        magicInvulReduction = builder.comment(
                "Magic invulnerability-frame reduction per piece, in ticks.",
                "每件无瑕套装的魔法无敌帧削减，单位游戏刻。")
                .defineInRange("magicInvulReduction", 2.0D, 0.0D, 20.0D);

        soulDiscountPerPiece = builder.comment(
                "Soul discount per Flawless Set piece, in percent.",
                "每件无瑕套装提供的灵魂折扣（%）")
                .defineInRange("soulDiscountPerPiece", 8, 0, 100);

        builder.comment("Optional armor bonuses requiring irons_spellbooks.", "需安装irons_spellbooks的护甲联动加成。").push("ironspells");
        // A boolean entry with no range; the three amounts below are declared whatever its value.
        enableIronspellsBonus = builder.comment(
                "Enable Flawless Set's Iron's Spells attributes: maximum mana, spell power and mana regeneration.",
                "是否给无瑕套装附加铁魔法属性（最大法力/法术强度/法力恢复）")
                .define("enableBonus", true);
        ironspellsMaxManaPerPiece = builder.comment("Maximum mana addition per piece.", "每件最大法力加成")
                .defineInRange("maxManaPerPiece", 100, 0, 10000);
        // A fraction, so the default of 0.0625 means 6.25 percent per piece.
        ironspellsSpellPowerPerPiece = builder.comment(
                "Spell-power bonus per piece, as a fraction; bonuses in this multiplier add together.",
                "每件无瑕套装的法术强度加成比例；同一乘区内的加成相加。")
                .defineInRange("spellPowerPerPiece", 0.0625D, 0.0D, 1.0D);
        ironspellsManaRegenPerPiece = builder.comment("Flat mana-regeneration bonus per piece.", "每件无瑕套装的法力恢复固定加值。")
                .defineInRange("manaRegenPerPiece", 0.25D, 0.0D, 2.0D);
        // The first pop closes ironspells and the second closes holy_armor; dropping either would
        // nest holy_armor_dot inside the previous section and change its config path.
        builder.pop();
        builder.pop();
        builder.comment("Flawless Set damage delay: moves part of final incoming damage into a DOT pool for later settlement.", "受击时按伤害延缓占比把最终伤害的一部分转入 DOT 池，后续分批扣血。").push("holy_armor_dot");
        // Its key becomes holy_armor_dot.enabled.
        dotEnabled = builder.comment("Enable Flawless Set damage delay; false applies all damage immediately.", "启用无瑕套装的伤害延缓；false使所有伤害即时结算。").define("enabled", true);
        builder.pop();
    }
}
