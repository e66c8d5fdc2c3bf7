/*
 * Groups item settings into nested classes, one per item or loot hook, each built from a shared
 * ForgeConfigSpec.Builder. Every constructor pushes its own section, defines its values under it
 * and pops. Each one therefore leaves the builder at the level it found it, and the sections land
 * side by side wherever the caller currently is in the builder. The outer class holds no fields of
 * its own.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 物品被动及相关物品数值配置。
 */
public class ItemPassiveConfig {

    /**
     * The soul regen value is a flat amount per second. At the default of 2.0, one minute of
     * carrying the book restores 120.
     */
    public static class BlackBookPassive {
        public final ForgeConfigSpec.BooleanValue enablePassive;
        public final ForgeConfigSpec.DoubleValue passiveSoulRegen;
        public BlackBookPassive(ForgeConfigSpec.Builder b) {
            b.comment("---- 黑暗秘典（物品栏被动）----").push("black_book_passive");
            enablePassive = b.comment("是否启用黑暗秘典物品栏被动（背包内携带时每秒回复灵魂） [默认: true]")
                    .define("enablePassive", true);
            passiveSoulRegen = b.comment("物品栏被动模式下每秒灵魂回复量（固定值） [默认: 2.0]")
                    .defineInRange("passiveSoulRegen", 2.0, 0.0, 10000.0);
            b.pop();
        }
    }

    /**
     * The amplifier follows Minecraft's effect convention, where 0 is level I. The default
     * therefore gives level I, and 255 is the highest allowed.
     */
    public static class WitchesBrewPassive {
        public final ForgeConfigSpec.IntValue bottlingAmplifier;
        public WitchesBrewPassive(ForgeConfigSpec.Builder b) {
            b.comment("---- 女巫酿造学（物品栏被动）----").push("witches_brew_passive");
            bottlingAmplifier = b.comment("「洞悉」效果等级 [默认: 0]")
                    .defineInRange("bottlingAmplifier", 0, 0, 255);
            b.pop();
        }
    }

    public static class WindBook {
        public final ForgeConfigSpec.IntValue updraftRadius;
        public final ForgeConfigSpec.IntValue cooldownTicks;
        public final ForgeConfigSpec.DoubleValue lootChance;
        public final ForgeConfigSpec.DoubleValue treasureChance;
        /**
         * Both the radius and the cooldown have a lower bound of 1, so neither can be set to zero.
         */
        public WindBook(ForgeConfigSpec.Builder b) {
            b.comment("---- 烈风之书 ----").push("wind_book");
            updraftRadius = b.comment("上升气流作用半径（格） [默认: 36]")
                    .defineInRange("updraftRadius", 36, 1, 64);
            // The upper bound of 72000 ticks is one hour at 20 ticks per second.
            cooldownTicks = b.comment("右键主动技能冷却时间（tick，20 tick = 1 秒） [默认: 100 = 5 秒]")
                    .defineInRange("cooldownTicks", 100, 1, 72000);
            lootChance = b.comment("烈风神祠普通补给箱中出现烈风之书的概率（已废弃，仅保留占位） [默认: 0.0]")
                    .defineInRange("lootChance", 0.0, 0.0, 1.0);
            treasureChance = b.comment("烈风神祠宝藏箱中出现烈风之书的概率（0.0~1.0） [默认: 0.50 = 50%]")
                    .defineInRange("treasureChance", 0.50, 0.0, 1.0);
            b.pop();
        }
    }

    public static class BygoneBook {
        public final ForgeConfigSpec.DoubleValue neutralHealthThreshold;
        public final ForgeConfigSpec.DoubleValue magicDamageBonus;
        public BygoneBook(ForgeConfigSpec.Builder b) {
            b.comment("---- 过往之书 ----").push("bygone_book");
            // With a player at 20 max health and the default of 2.5, hostile mobs with up to 50
            // max health qualify. At 0.0, only mobs with zero max health would pass the ≤ test.
            neutralHealthThreshold = b.comment("下界生物中立血量阈值（倍率），",
                    "敌对生物最大生命 ≤ 玩家最大生命 × 此值时中立效果生效。",
                    "例：2.5 = 血量不超过玩家 2.5 倍的敌对生物才会中立。",
                    "[默认: 2.5]").defineInRange("neutralHealthThreshold", 2.5, 0.0, 100.0);
            magicDamageBonus = b.comment("法术伤害乘数加成（ADDITION） [默认: 0.15 = +15%]")
                    .defineInRange("magicDamageBonus", 0.15, 0.0, 10.0);
            b.pop();
        }
    }

    public static class VizierBook {
        public final ForgeConfigSpec.DoubleValue magicChance;
        public final ForgeConfigSpec.IntValue trainSpeedMultiplier;
        public VizierBook(ForgeConfigSpec.Builder b) {
            b.comment("---- 宰相之书 ----").push("vizier_book");
            magicChance = b.comment("Neollager 训练为紫袍刌民（Spellcaster）的概率 [默认: 0.6 = 60%]",
                    "原版概率为 15%。设为 1.0 则必定转化。")
                    .defineInRange("magicChance", 0.6, 0.0, 1.0);
            // The lower bound of 1 keeps this multiplier from ever slowing training down.
            trainSpeedMultiplier = b.comment("刌民仆从训练速度倍率 [默认: 3 = ×3]")
                    .defineInRange("trainSpeedMultiplier", 3, 1, 100);
            b.pop();
        }
    }

    /**
     * Every chance here is a fraction from 0.0 to 1.0, and each item has its own entry for each
     * chest type it appears in.
     */
    public static class ShrineLoot {
        public final ForgeConfigSpec.DoubleValue windUmbrellaChance;
        public final ForgeConfigSpec.DoubleValue galePlumeFanSupplyChance;
        public final ForgeConfigSpec.DoubleValue galePlumeFanTreasureChance;
        public final ForgeConfigSpec.DoubleValue galeChargeChance;
        public final ForgeConfigSpec.IntValue galeChargeMinCount;
        public final ForgeConfigSpec.IntValue galeChargeMaxCount;
        public ShrineLoot(ForgeConfigSpec.Builder b) {
            b.comment("---- 烈风神祠战利品注入 ----").push("shrine_loot");
            windUmbrellaChance = b
                    .comment("风伞在普通补给箱中的概率 [默认: 0.10 = 10%]")
                    .defineInRange("windUmbrellaChance", 0.10, 0.0, 1.0);
            galePlumeFanSupplyChance = b
                    .comment("疾风羽扇在普通补给箱中的概率 [默认: 0.05 = 5%]")
                    .defineInRange("galePlumeFanSupplyChance", 0.05, 0.0, 1.0);
            galePlumeFanTreasureChance = b
                    .comment("疾风羽扇在宝藏箱中的概率 [默认: 0.25 = 25%]")
                    .defineInRange("galePlumeFanTreasureChance", 0.25, 0.0, 1.0);
            galeChargeChance = b
                    .comment("烈风弹在普通补给箱中的概率 [默认: 0.70 = 70%]")
                    .defineInRange("galeChargeChance", 0.70, 0.0, 1.0);
            // The minimum and maximum counts are each bounded to 1–64 separately. The defaults
            // yield between 3 and 11 charges.
            galeChargeMinCount = b
                    .comment("烈风弹每次最少生成数量 [默认: 3]")
                    .defineInRange("galeChargeMinCount", 3, 1, 64);
            galeChargeMaxCount = b
                    .comment("烈风弹每次最多生成数量 [默认: 11]")
                    .defineInRange("galeChargeMaxCount", 11, 1, 64);
            b.pop();
        }
    }
}
