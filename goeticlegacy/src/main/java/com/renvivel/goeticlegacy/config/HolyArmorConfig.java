/*
 * Registers every Holy Armor setting on a builder the caller passes in, split into two sibling
 * sections. holy_armor holds per-piece subsections for damage delay, False Justice reduction and
 * magic damage bonus, some flat per-piece values, and an ironspells subsection. holy_armor_dot
 * holds the timing of the delayed-damage pool. Each field is a public final handle that is read
 * after the spec is built. Caps and stacking described in the config comments are not enforced
 * here beyond each value's own range.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class HolyArmorConfig {

    // 伤害延缓（DOT）
    public final ForgeConfigSpec.IntValue damageDelayHelmet;
    public final ForgeConfigSpec.IntValue damageDelayChestplate;
    public final ForgeConfigSpec.IntValue damageDelayLeggings;
    public final ForgeConfigSpec.IntValue damageDelayBoots;

    // False Justice
    public final ForgeConfigSpec.IntValue falseJusticeHelmet;
    public final ForgeConfigSpec.IntValue falseJusticeChestplate;
    public final ForgeConfigSpec.IntValue falseJusticeLeggings;
    public final ForgeConfigSpec.IntValue falseJusticeBoots;

    // Goety 法术伤害乘数加成
    public final ForgeConfigSpec.DoubleValue magicDamageBonusHelmet;
    public final ForgeConfigSpec.DoubleValue magicDamageBonusChestplate;
    public final ForgeConfigSpec.DoubleValue magicDamageBonusLeggings;
    public final ForgeConfigSpec.DoubleValue magicDamageBonusBoots;

    // Focus Cooldown Speed（聚晶冷却速率）
    public final ForgeConfigSpec.DoubleValue focusCooldownSpeedPerPiece;

    // 魔法无敌帧削减（每件，ADDITION）
    public final ForgeConfigSpec.DoubleValue magicInvulReduction;

    // 灵魂折扣
    public final ForgeConfigSpec.IntValue soulDiscountPerPiece;

    // Iron's Spells 联动
    public final ForgeConfigSpec.BooleanValue enableIronspellsBonus;
    public final ForgeConfigSpec.IntValue ironspellsMaxManaPerPiece;
    public final ForgeConfigSpec.DoubleValue ironspellsSpellPowerPerPiece;
    public final ForgeConfigSpec.DoubleValue ironspellsManaRegenPerPiece;

    // DOT 延伤机制
    public final ForgeConfigSpec.BooleanValue dotEnabled;
    public final ForgeConfigSpec.IntValue dotSyncInterval;
    public final ForgeConfigSpec.IntValue dotBatchInterval;
    public final ForgeConfigSpec.DoubleValue dotMinHurtThreshold;
    public final ForgeConfigSpec.IntValue dotIdleGraceTicks;
    public final ForgeConfigSpec.DoubleValue dotIdleDecay;

    /**
     * Each push is matched by a pop in this constructor, and the order of pushes sets the TOML
     * path, for example holy_armor.damage_delay.chestplate.
     */
    public HolyArmorConfig(ForgeConfigSpec.Builder builder) {
        builder.comment(
                "════════════════════════════════════",
                " 圣甲（Holy Armor）",
                "════════════════════════════════════"
        ).push("holy_armor");

        // ── 伤害延缓（DOT）─────────────────────────────
        builder.comment("伤害延缓（DOT）占比来源。单件 delay / 100 为 DOT 池占比，",
                        "四件合计后由代码封顶 100。数值越大，受伤后即时扣除越少、转成 DOT 越多。")
               .push("damage_delay");
        // With the defaults, a full set sums to 15 + 30 + 22 + 18 = 85. By the section comment,
        // that sends 85 / 100 of final damage into the DOT pool. The per-piece range of 0..100
        // lets the sum pass 100, which the section comment says is capped.
        damageDelayHelmet     = builder.defineInRange("helmet",     15, 0, 100);
        damageDelayChestplate = builder.defineInRange("chestplate", 30, 0, 100);
        damageDelayLeggings   = builder.defineInRange("leggings",   22, 0, 100);
        damageDelayBoots      = builder.defineInRange("boots",      18, 0, 100);
        builder.pop();

        // ── False Justice ──────────────────────────────
        builder.comment("False Justice 伤害减免（百分比）。仅当安装 enigmaticaddons 时生效，",
                        "全部减免按单件值相加，代码内封顶 50%。")
               .push("false_justice");
        // The defaults add to 10 + 20 + 12 + 8 = 50, exactly the 50% cap named in the section
        // comment. By that comment, raising any piece gains a full set nothing unless another
        // piece is lowered.
        falseJusticeHelmet     = builder.defineInRange("helmet",     10, 0, 100);
        falseJusticeChestplate = builder.defineInRange("chestplate", 20, 0, 100);
        falseJusticeLeggings   = builder.defineInRange("leggings",   12, 0, 100);
        falseJusticeBoots      = builder.defineInRange("boots",       8, 0, 100);
        builder.pop();

        // ── Magic Damage Bonus（Goety 法术伤害倍率）─────
        builder.comment("Goety 法术伤害乘数加成（每件，ADDITION）。",
                        "作用于 goeticlegacy 的 magic_damage_multiplier（默认 1.0）。")
               .push("magic_damage_bonus");
        // The default full-set bonus is 0.15 + 0.25 + 0.20 + 0.15 = 0.75, added on top of the base
        // multiplier of 1.0 stated in the section comment.
        magicDamageBonusHelmet     = builder.defineInRange("helmet",     0.15, 0.0, 5.0);
        magicDamageBonusChestplate = builder.defineInRange("chestplate", 0.25, 0.0, 5.0);
        magicDamageBonusLeggings   = builder.defineInRange("leggings",   0.20, 0.0, 5.0);
        magicDamageBonusBoots      = builder.defineInRange("boots",      0.15, 0.0, 5.0);
        builder.pop();

        // ── Focus Cooldown Speed ───────────────────────
        focusCooldownSpeedPerPiece = builder
                .comment("聚晶冷却速率加成（每件，MULTIPLY_TOTAL） [默认: 0.10]",
                         "与贤者桂冠和几何之轴叠加；默认满套额外 +0.40。")
                .defineInRange("focusCooldownSpeedPerPiece", 0.10, 0.0, 1.0);

        // ── 魔法无敌帧削减 ──────────────────────────────
        magicInvulReduction = builder
                .comment("魔法无敌帧削减（每件，ADDITION） [默认: 2.0]")
                .defineInRange("magicInvulReduction", 2.0, 0.0, 20.0);

        // ── 灵魂折扣 ───────────────────────────────────
        soulDiscountPerPiece = builder
                .comment("每件圣甲提供的灵魂折扣（%） [默认: 8]")
                .defineInRange("soulDiscountPerPiece", 8, 0, 100);

        // ── Iron's Spells 联动 ─────────────────────────
        builder.comment(
                "Iron's Spells 'n Spellbooks 联动（仅当安装 irons_spellbooks 时生效）。",
                "spell_power 默认值 = 1.0 且直接乘在法术伤害公式上，",
                "默认每件 +0.0625（MULTIPLY_BASE）→ 满套 +0.25，即 +25% 法术强度。"
        ).push("ironspells");
        // When this is false, the three per-piece values below are still defined and loaded. This
        // flag is only the on/off switch described in its comment.
        enableIronspellsBonus     = builder.comment("是否给圣甲附加铁魔法属性（最大法力/法术强度/法力恢复） [默认: true]").define("enableBonus", true);
        ironspellsMaxManaPerPiece = builder.comment("每件最大法力加成 [默认: 100]").defineInRange("maxManaPerPiece", 100, 0, 10000);
        // Four pieces at 0.0625 give 4 × 0.0625 = 0.25, which is the +25% spell power named in the
        // comments.
        ironspellsSpellPowerPerPiece = builder
                .comment("每件法术强度加成（spell_power，MULTIPLY_BASE） [默认: 0.0625]",
                         "每件 0.0625 → 四件乘区内合计 +0.25（即满套 +25% 法术强度）。",
                         "与铁魔法自身一致：百分比在乘区内相加，不被其它百分比重复放大。")
                .defineInRange("spellPowerPerPiece", 0.0625, 0.0, 1.0);
        ironspellsManaRegenPerPiece = builder.comment("每件法力恢复加成（mana_regen，ADDITION） [默认: 0.25]").defineInRange("manaRegenPerPiece", 0.25, 0.0, 2.0);
        // Closes ironspells, and the pop on the next line closes holy_armor itself.
        builder.pop();

        // Popping here makes holy_armor_dot a top-level section beside holy_armor rather than one
        // nested inside it.
        builder.pop(); // holy_armor

        // ── DOT 伤害延缓机制 ───────────────────────────
        builder.comment(
                "════════════════════════════════════",
                " 圣甲伤害延缓（DOT）机制",
                "════════════════════════════════════",
                "受击时按伤害延缓占比把最终伤害的一部分转入 DOT 池，后续分批扣血。"
        ).push("holy_armor_dot");

        dotEnabled = builder
                .comment("DOT 机制总开关。设为 false 后圣甲的伤害延缓完全失效，",
                         "所有伤害即时结算（玩家按键/状态不受影响） [默认: true]")
                .define("enabled", true);

        // The range of 1..200 keeps the interval at least one tick.
        dotSyncInterval = builder
                .comment("周期校准间隔（tick）；入池和结算会额外立即同步 [默认: 5]")
                .defineInRange("syncInterval", 5, 1, 200);

        dotBatchInterval = builder
                .comment("伤害批次释放间隔（tick），降低高频 hurt 的屏幕抖动 [默认: 30]")
                .defineInRange("batchInterval", 30, 1, 200);

        // At the default of 0.5, a batch holding less damage than that is carried over to the next
        // release rather than applied.
        dotMinHurtThreshold = builder
                .comment("单次释放的最低伤害阈值，低于此值继续攒到下次 [默认: 0.5]")
                .defineInRange("minHurtThreshold", 0.5, 0.0, 100.0);

        // The default of 200 ticks is ten seconds at 20 ticks per second, and 0 leaves no grace
        // period.
        dotIdleGraceTicks = builder
                .comment("脱战宽限期（tick）：最后一次有伤害入池后的这段时间内",
                         "池子只释放不衰减 [默认: 200]")
                .defineInRange("idleGraceTicks", 200, 0, 72000);

        // At the default of 0.985 per tick, 20 ticks past the grace period leave 0.985^20 ≈ 0.74
        // of the pool. A value of 1.0 stops decay, and 0.0 empties the pool after one tick.
        dotIdleDecay = builder
                .comment("脱战衰减系数：超过宽限期后每 tick pool *= 该值 [默认: 0.985]")
                .defineInRange("idleDecay", 0.985, 0.0, 1.0);

        // Closes holy_armor_dot, returning the builder to the depth it had when passed in.
        builder.pop(); // holy_armor_dot
    }
}
