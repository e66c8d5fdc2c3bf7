/*
 * Groups the inventory-passive and shrine loot options into nested holder classes, one per item or
 * loot pool. Each holder's constructor takes the shared builder, pushes its own section, defines
 * its keys with defaults and ranges, and pops, so the holders can be created one after another on
 * the same builder without their keys nesting inside one another. The outer class holds no state
 * of its own.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 物品栏被动配置
 */
public class ItemPassiveConfig {

    // ==================== 黑暗秘典 ====================
    public static class BlackBookPassive {
        /** 是否启用黑暗秘典物品栏被动 */
        public final net.minecraftforge.common.ForgeConfigSpec.BooleanValue enablePassive;

        /** 物品栏被动模式下每秒灵魂回复量（固定值） */
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue passiveSoulRegen;

        public BlackBookPassive(net.minecraftforge.common.ForgeConfigSpec.Builder builder) {
            // This push must be matched by the pop at the end of the constructor; without it every
            // later section would nest inside black_book_passive.
            builder.comment("---- 黑暗秘典（物品栏被动）----").push("black_book_passive");

            enablePassive = builder
                    .comment("是否启用黑暗秘典物品栏被动（背包内携带时每秒回复灵魂） [默认: true]")
                    .define("enablePassive", true);

            // A fixed amount per second, from 0 up to 10000; a value of 0 passes the range check.
            passiveSoulRegen = builder
                    .comment("物品栏被动模式下每秒灵魂回复量（固定值） [默认: 2.0]")
                    .defineInRange("passiveSoulRegen", 2.0, 0.0, 10000.0);

            builder.pop();
        }
    }

    // ==================== 女巫酿造学 ====================
    public static class WitchesBrewPassive {
        /** 弃用兼容键：普通被动现固定洞悉 I（amplifier 0），不再读取此值。 */
        public final net.minecraftforge.common.ForgeConfigSpec.IntValue bottlingAmplifier;

        public WitchesBrewPassive(net.minecraftforge.common.ForgeConfigSpec.Builder builder) {
            builder.comment("---- 女巫酿造学（物品栏被动）----").push("witches_brew_passive");

            // Still declared with a range of 0 to 255 even though its own key comment marks it as
            // no longer read.
            bottlingAmplifier = builder
                    .comment("弃用兼容键：普通被动现固定洞悉 I（amplifier 0），不再读取此值。")
                    .defineInRange("bottlingAmplifier", 0, 0, 255);

            builder.pop();
        }
    }

    // ==================== 烈风之书 ====================
    public static class WindBook {
        /** 上升气流作用半径（格） */
        public final net.minecraftforge.common.ForgeConfigSpec.IntValue updraftRadius;

        /** 右键主动技能冷却时间（tick，20 tick = 1 秒） */
        public final net.minecraftforge.common.ForgeConfigSpec.IntValue cooldownTicks;

        /** 烈风神祠普通补给箱中出现烈风之书的概率（已废弃，仅保留占位） */
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue lootChance;

        /** 烈风神祠宝藏箱中出现烈风之书的概率（0.0~1.0） */
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue treasureChance;

        public WindBook(net.minecraftforge.common.ForgeConfigSpec.Builder builder) {
            builder.comment("---- 烈风之书 ----").push("wind_book");

            updraftRadius = builder
                    .comment("上升气流作用半径（格） [默认: 36]")
                    .defineInRange("updraftRadius", 36, 1, 64);

            // Ticks at 20 per second: the default 100 is 5 seconds, and the upper bound 72000 is
            // one hour.
            cooldownTicks = builder
                    .comment("右键主动技能冷却时间（tick，20 tick = 1 秒） [默认: 100 = 5 秒]")
                    .defineInRange("cooldownTicks", 100, 1, 72000);

            lootChance = builder
                    .comment("烈风神祠普通补给箱中出现烈风之书的概率（已废弃，仅保留占位） [默认: 0.0]")
                    .defineInRange("lootChance", 0.0, 0.0, 1.0);

            // A probability from 0.0 to 1.0; the default 0.50 gives the treasure roll an even
            // chance.
            treasureChance = builder
                    .comment("烈风神祠宝藏箱中出现烈风之书的概率（0.0~1.0） [默认: 0.50 = 50%]")
                    .defineInRange("treasureChance", 0.50, 0.0, 1.0);

            builder.pop();
        }
    }

    // ==================== 过往之书 ====================
    public static class BygoneBook {
        /** 下界生物中立血量阈值（倍率） */
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue neutralHealthThreshold;

        /** 法术伤害乘数加成（ADDITION） */
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue magicDamageBonus;

        public BygoneBook(net.minecraftforge.common.ForgeConfigSpec.Builder builder) {
            builder.comment("---- 过往之书 ----").push("bygone_book");

            // Worked case: with a player maximum of 20 HP and the default 2.5, a hostile mob
            // qualifies only if its maximum health is at most 50.
            neutralHealthThreshold = builder
                    .comment("下界生物中立血量阈值（倍率），",
                            "敌对生物最大生命 ≤ 玩家最大生命 × 此值时中立效果生效。",
                            "例：2.5 = 血量不超过玩家 2.5 倍的敌对生物才会中立。",
                            "[默认: 2.5]")
                    .defineInRange("neutralHealthThreshold", 2.5, 0.0, 100.0);

            // Stored as a fraction, so 0.15 is +15% and the upper bound 10.0 is +1000%.
            magicDamageBonus = builder
                    .comment("法术伤害乘数加成（ADDITION） [默认: 0.15 = +15%]")
                    .defineInRange("magicDamageBonus", 0.15, 0.0, 10.0);

            builder.pop();
        }
    }

    // ==================== 教父之书 ====================
    public static class VizierBook {
        /** 原生出生判定后追加的紫袍增强判定概率 */
        public final net.minecraftforge.common.ForgeConfigSpec.DoubleValue magicChance;

        /** 刌民仆从训练速度倍率 */
        public final net.minecraftforge.common.ForgeConfigSpec.IntValue trainSpeedMultiplier;

        public VizierBook(net.minecraftforge.common.ForgeConfigSpec.Builder builder) {
            builder.comment("---- 教父之书（兼容既有 vizier_book 配置键） ----").push("vizier_book");

            magicChance = builder
                    .comment("Neollager 原生出生判定后追加的紫袍增强判定 [默认: 0.6 = 60%]",
                            "保留原生概率；本值是额外一次判定，不是最终总概率。设为 1.0 则有效教父书必定增强。")
                    .defineInRange("magicChance", 0.6, 0.0, 1.0);

            // An integer multiplier from 1 to 100, so fractional speeds such as 1.5 cannot be set.
            trainSpeedMultiplier = builder
                    .comment("刌民仆从训练速度倍率 [默认: 3 = ×3]")
                    .defineInRange("trainSpeedMultiplier", 3, 1, 100);

            builder.pop();
        }
    }

    // ==================== 烈风神祠专属物品战利品池 ====================
    public static class ShrineLoot {

        /** 风伞在普通补给箱中的概率 */
        public final ForgeConfigSpec.DoubleValue windUmbrellaChance;

        /** 疾风羽扇在普通补给箱中的概率 */
        public final ForgeConfigSpec.DoubleValue galePlumeFanSupplyChance;

        /** 疾风羽扇在宝藏箱中的概率 */
        public final ForgeConfigSpec.DoubleValue galePlumeFanTreasureChance;

        /** 烈风弹在普通补给箱中的概率 */
        public final ForgeConfigSpec.DoubleValue galeChargeChance;

        /** 烈风弹每次最少数量 */
        public final ForgeConfigSpec.IntValue galeChargeMinCount;

        /** 烈风弹每次最多数量 */
        public final ForgeConfigSpec.IntValue galeChargeMaxCount;

        public ShrineLoot(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 烈风神祠战利品注入 ----").push("shrine_loot");

            // The chances in this section are probabilities from 0.0 to 1.0 for each chest kind;
            // the fan has two keys, one for supply chests at 5% and one for treasure chests at
            // 25%.
            windUmbrellaChance = builder
                    .comment("风伞在普通补给箱中的概率 [默认: 0.10 = 10%]")
                    .defineInRange("windUmbrellaChance", 0.10, 0.0, 1.0);

            galePlumeFanSupplyChance = builder
                    .comment("疾风羽扇在普通补给箱中的概率 [默认: 0.05 = 5%]")
                    .defineInRange("galePlumeFanSupplyChance", 0.05, 0.0, 1.0);

            galePlumeFanTreasureChance = builder
                    .comment("疾风羽扇在宝藏箱中的概率 [默认: 0.25 = 25%]")
                    .defineInRange("galePlumeFanTreasureChance", 0.25, 0.0, 1.0);

            galeChargeChance = builder
                    .comment("烈风弹在普通补给箱中的概率 [默认: 0.70 = 70%]")
                    .defineInRange("galeChargeChance", 0.70, 0.0, 1.0);

            // Each count is range-checked on its own from 1 to 64, and the two keys are not
            // checked against each other here.
            galeChargeMinCount = builder
                    .comment("烈风弹每次最少生成数量 [默认: 3]")
                    .defineInRange("galeChargeMinCount", 3, 1, 64);

            galeChargeMaxCount = builder
                    .comment("烈风弹每次最多生成数量 [默认: 11]")
                    .defineInRange("galeChargeMaxCount", 11, 1, 64);

            // Closes shrine_loot and returns the builder to the level it had when the constructor
            // was entered.
            builder.pop();
        }
    }

}
