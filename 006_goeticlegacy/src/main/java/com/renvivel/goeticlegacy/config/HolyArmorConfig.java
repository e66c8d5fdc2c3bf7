/*
 * Declares the holy armor settings as Forge config entries, all built in one pass by the
 * constructor from a caller-supplied ForgeConfigSpec.Builder. Each push opens a named section and
 * each pop closes it, so entries end up under paths such as holy_armor.damage_delay.helmet and
 * holy_armor_dot.enabled. The public fields keep the value handles the builder returns. Every push
 * is paired with a pop, so the builder is left at the level it had on entry.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 圣甲套装配置。
 */
public class HolyArmorConfig {

    // ── delay：受击伤害转 DOT 池占比（0–100）。数值越大，比例越大 ──
    // 计算 DOT 池时：那部分伤害按 delay/100 进池，剩余部分正常伤害。

    public final ForgeConfigSpec.IntValue damageDelayHelmet;
    public final ForgeConfigSpec.IntValue damageDelayChestplate;
    public final ForgeConfigSpec.IntValue damageDelayLeggings;
    public final ForgeConfigSpec.IntValue damageDelayBoots;

    // ── False Justice（enigmaticaddons）：仅当安装该 mod 时生效 ──
    //    按单件值相加，全件叠加上限 50%。
    public final ForgeConfigSpec.IntValue falseJusticeHelmet;
    public final ForgeConfigSpec.IntValue falseJusticeChestplate;
    public final ForgeConfigSpec.IntValue falseJusticeLeggings;
    public final ForgeConfigSpec.IntValue falseJusticeBoots;

    // ── Goety 魔法伤害系数 + 魔法无敌帧 ──
    //    作用于 goeticlegacy 的 magic_damage_multiplier

    public final ForgeConfigSpec.DoubleValue magicDamageBonusHelmet;
    public final ForgeConfigSpec.DoubleValue magicDamageBonusChestplate;
    public final ForgeConfigSpec.DoubleValue magicDamageBonusLeggings;
    public final ForgeConfigSpec.DoubleValue magicDamageBonusBoots;

    /**
     * Unlike the per-slot groups above, this is one value shared by every piece, bounded 0.0 to
     * 20.0.
     */
    public final ForgeConfigSpec.DoubleValue magicInvulReduction;

    // ── Goety 灵魂折扣：每件圣甲提供的灵魂折扣百分比（0-100）──
    public final ForgeConfigSpec.IntValue soulDiscountPerPiece;

    // ── Iron's Spells 'n Spellbooks 联动（仅当安装 irons_spellbooks 时生效） ──
    //    每件附加 max_mana / spell_power / mana_regen。
    //    spell_power 默认值本身 = 1.0，乘在法术伤害公式上，MULTIPLY_BASE 的加成
    //    每件 +0.0625，满套 +0.25。
    public final ForgeConfigSpec.BooleanValue enableIronspellsBonus;
    public final ForgeConfigSpec.IntValue ironspellsMaxManaPerPiece;
    public final ForgeConfigSpec.DoubleValue ironspellsSpellPowerPerPiece;
    public final ForgeConfigSpec.DoubleValue ironspellsManaRegenPerPiece;

    // ── 伤害延缓（DOT）机制：受击时部分伤害转入 DOT 池，后续分批扣血 ──
    public final ForgeConfigSpec.BooleanValue dotEnabled;
    public final ForgeConfigSpec.IntValue dotSyncInterval;
    public final ForgeConfigSpec.IntValue dotBatchInterval;
    public final ForgeConfigSpec.DoubleValue dotMinHurtThreshold;
    // 脱战宽限与衰减：最后一次有伤害入池后宽限期（tick）内池子只释放不衰减，
    //    超过宽限后每 tick pool *= idleDecay。
    public final ForgeConfigSpec.IntValue dotIdleGraceTicks;
    public final ForgeConfigSpec.DoubleValue dotIdleDecay;

    /**
     * Nesting depends on call order: each define lands in whichever section was most recently
     * pushed and not yet popped. Moving a define across a push or pop changes its config path.
     */
    public HolyArmorConfig(ForgeConfigSpec.Builder b) {
        b.comment(
                "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                " 圣甲（Holy Armor）",
                "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                .push("holy_armor");

        b.comment("伤害延缓（DOT）占比来源。单件 delay / 100 为 DOT 池占比，",
                  "四件合计后由代码封顶 100。数值越大，受伤后即时扣除越少、转成 DOT 越多。")
                .push("damage_delay");
        // The defaults sum to 15 + 30 + 22 + 18 = 85, so a full set at defaults stays under the
        // cap of 100 and sends 85% of a hit to the pool.
        damageDelayHelmet       = b.defineInRange("helmet",     15, 0, 100);
        damageDelayChestplate   = b.defineInRange("chestplate", 30, 0, 100);
        damageDelayLeggings     = b.defineInRange("leggings",   22, 0, 100);
        damageDelayBoots        = b.defineInRange("boots",      18, 0, 100);
        b.pop();

        b.comment("False Justice 伤害减免（百分比）。仅当安装 enigmaticaddons 时生效，",
                  "全部减免按单件值相加，代码内封顶 50%。")
                .push("false_justice");
        // The defaults sum to 10 + 20 + 12 + 8 = 50, exactly the 50% cap. Each entry alone may go
        // up to 100, so raising any one piece pushes a full set's sum past the cap.
        falseJusticeHelmet      = b.defineInRange("helmet",     10, 0, 100);
        falseJusticeChestplate  = b.defineInRange("chestplate", 20, 0, 100);
        falseJusticeLeggings    = b.defineInRange("leggings",   12, 0, 100);
        falseJusticeBoots       = b.defineInRange("boots",       8, 0, 100);
        b.pop();

        b.comment("Goety 法术伤害乘数加成（每件，ADDITION）。",
                  "作用于 goeticlegacy 的 magic_damage_multiplier（默认 1.0）。")
                .push("magic_damage_bonus");
        // The defaults sum to 0.15 + 0.25 + 0.20 + 0.15 = 0.75. Added to the base multiplier of
        // 1.0, a full set gives 1.75.
        magicDamageBonusHelmet      = b.defineInRange("helmet",     0.15, 0.0, 5.0);
        magicDamageBonusChestplate  = b.defineInRange("chestplate", 0.25, 0.0, 5.0);
        magicDamageBonusLeggings    = b.defineInRange("leggings",   0.20, 0.0, 5.0);
        magicDamageBonusBoots       = b.defineInRange("boots",      0.15, 0.0, 5.0);
        b.pop();

        magicInvulReduction = b.comment("魔法无敌帧削减（每件，ADDITION） [默认: 2.0]")
                .defineInRange("magicInvulReduction", 2.0, 0.0, 20.0);

        // This is a single value applied per piece rather than split by slot, limited to 0 through
        // 100.
        soulDiscountPerPiece = b
                .comment("每件圣甲提供的灵魂折扣（%） [默认: 8]")
                .defineInRange("soulDiscountPerPiece", 8, 0, 100);

        b.comment("Iron's Spells 'n Spellbooks 联动（仅当安装 irons_spellbooks 时生效）。",
                  "spell_power 默认值 = 1.0 且直接乘在法术伤害公式上，",
                  "默认每件 +0.0625（MULTIPLY_BASE）→ 满套 +0.25，即 +25% 法术强度。")
                .push("ironspells");
        // The three values below are defined and kept in the file whatever this switch is set to.
        enableIronspellsBonus = b
                .comment("是否给圣甲附加铁魔法属性（最大法力/法术强度/法力恢复） [默认: true]")
                .define("enableBonus", true);
        // At the default of 100 per piece, four pieces add 400 max mana.
        ironspellsMaxManaPerPiece = b
                .comment("每件最大法力加成 [默认: 100]")
                .defineInRange("maxManaPerPiece", 100, 0, 10000);
        // The upper bound of 1.0 per piece lets a full set add at most 4 × 1.0 = 4.0 in the
        // multiply-base slot.
        ironspellsSpellPowerPerPiece = b
                .comment("每件法术强度加成（spell_power，MULTIPLY_BASE） [默认: 0.0625]",
                         "每件 0.0625 → 四件乘区内合计 +0.25（即满套 +25% 法术强度）。",
                         "与铁魔法自身一致：百分比在乘区内相加，不被其它百分比重复放大。")
                .defineInRange("spellPowerPerPiece", 0.0625, 0.0, 1.0);
        // At the default of 0.25 per piece, four pieces add 1.0 mana regen.
        ironspellsManaRegenPerPiece = b
                .comment("每件法力恢复加成（mana_regen，ADDITION） [默认: 0.25]")
                .defineInRange("manaRegenPerPiece", 0.25, 0.0, 2.0);
        b.pop();

        // This pop closes holy_armor, so the DOT section that follows sits beside it rather than
        // inside it.
        b.pop();

        b.comment(
                "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                " 圣甲伤害延缓（DOT）机制",
                "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                "受击时按伤害延缓占比把最终伤害的一部分转入 DOT 池，后续分批扣血。")
                .push("holy_armor_dot");
        dotEnabled = b.comment("DOT 机制总开关。设为 false 后圣甲的伤害延缓完全失效，",
                               "所有伤害即时结算（玩家按键/状态不受影响） [默认: true]")
                .define("enabled", true);
        dotSyncInterval     = b
                .comment("周期校准间隔（tick）；入池和结算会额外立即同步 [默认: 5]")
                .defineInRange("syncInterval",    5, 1, 200);
        // The default of 30 ticks is 1.5 seconds at 20 ticks per second. The lower bound of 1
        // prevents a zero interval.
        dotBatchInterval    = b
                .comment("伤害批次释放间隔（tick），降低高频 hurt 的屏幕抖动 [默认: 30]")
                .defineInRange("batchInterval",  30, 1, 200);
        // At 0.0 no amount counts as below the threshold, so any pooled damage is released at each
        // batch.
        dotMinHurtThreshold = b
                .comment("单次释放的最低伤害阈值，低于此值继续攒到下次 [默认: 0.5]")
                .defineInRange("minHurtThreshold", 0.5, 0.0, 100.0);
        // The default of 200 ticks is 10 seconds. At 0, decay starts on the first tick after the
        // last damage enters the pool.
        dotIdleGraceTicks = b.comment("脱战宽限期（tick）：最后一次有伤害入池后的这段时间内",
                                    "池子只释放不衰减 [默认: 200]")
                .defineInRange("idleGraceTicks", 200, 0, 72000);
        // At 0.985, twenty ticks past the grace period leave 0.985^20 ≈ 0.739 of the pool, so
        // about 26% fades per second. A value of 1.0 stops decay entirely, and 0.0 empties the
        // pool in one tick.
        dotIdleDecay        = b
                .comment("脱战衰减系数：超过宽限期后每 tick pool *= 该值 [默认: 0.985]")
                .defineInRange("idleDecay", 0.985, 0.0, 1.0);
        b.pop();
    }
}
