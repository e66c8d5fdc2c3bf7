/*
 * Declares the mod's common Forge configuration as three nested groups: servant compatibility and
 * AOE reduction, the starter-blueprint directory, and Myriad Tesseract balance. Each group's
 * constructor registers its entries on a shared ForgeConfigSpec.Builder and keeps the returned
 * value handles in public final fields, which other code reads once the spec is built and loaded.
 * Every constructor opens its own section with push and closes it with pop, so the builder is left
 * at the level it started at and the groups can be built one after another on the same builder.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;

/**
 * Holds no state itself; all settings live in the nested classes, each of which must be
 * constructed on a builder before that builder's spec is built.
 */
public class CommonConfig {
    /**
     * 仆从联动设置。
     */
    public static class ServantConfig {
        /**
         * Boolean toggles registered under servant_config; the key names match the field names, so
         * the file keys read servant_config.enableIronSpellsServants and so on.
         */
        public final BooleanValue enableIronSpellsServants;
        public final BooleanValue enableModularGolemsServants;
        public final BooleanValue enableVanillaTameableServants;
        public final BooleanValue disablePrisonerMiningEtheriumOre;
        /**
         * Registered inside the nested aoe_resistance section under the key maxReduction rather
         * than the field name, and limited to the range 0.0 to 1.0 with a default of 0.6.
         */
        public final DoubleValue servantAoeMaxReduction;
        /**
         * File key is growthRate inside aoe_resistance, allowed from 0.0 to 10.0 with a default of
         * 0.25.
         */
        public final DoubleValue servantAoeGrowthRate;

        // 调试及常量，不暴露于配置文件

        public static final int servantAoeTrustedCount = 3;
        /**
         * These static finals are never registered on the builder, so they do not appear in the
         * config file and changing them requires a rebuild.
         */
        public static final int servantAoeSnapshotTtl = 100;
        public static final double servantAoePredictionRadius = 16.0D;

        /**
         * A second group of constants that is also kept out of the file.
         */
        public static final int servantAoeMergeGap = 5;
        public static final int servantAoeMaxWaveDuration = 20;
        public static final double servantAoeAnchorDistance = 16.0;
        public static final double servantAoeClusterRadius = 12.0;
        public static final boolean debugServantAoeResistance = false; // 调试输出开关

        /**
         * Constants with the Low prefix form a separate parameter set; each one has a counterpart
         * above with the same suffix, apart from servantAoeLowMaxReduction, which shadows the
         * configurable maxReduction.
         */
        public static final int servantAoeLowTrustedCount = 4;
        public static final int servantAoeLowSnapshotTtl = 60;
        public static final double servantAoeLowMaxReduction = 0.4D;
        public static final double servantAoeLowClusterRadius = 8.0D;
        public static final double servantAoeLowAnchorDistance = 12.0D;

        /**
         * Pushes two levels, servant_config and then aoe_resistance inside it, and pops twice, so
         * both nested pops are needed to return the builder to its starting level.
         */
        public ServantConfig(ForgeConfigSpec.Builder builder) {
            builder.comment(
                            "Cross-mod servant compatibility; the corresponding mod must be installed.",
                            "仆从跨模组兼容；须安装对应模组。")
                    .push("servant_config");

            enableIronSpellsServants = builder.comment(
                            "Treat Iron's Spells and Spellbooks summons as servants; requires irons_spellbooks.",
                            "将Iron's Spells and Spellbooks的召唤物视作仆从；须安装irons_spellbooks。")
                    .define("enableIronSpellsServants", true);
            enableModularGolemsServants = builder.comment(
                            "Treat Modular Golems as servants; requires modulargolems.",
                            "将Modular Golems的傀儡视作仆从；须安装modulargolems。")
                    .define("enableModularGolemsServants", true);
            enableVanillaTameableServants = builder.comment(
                            "Treat vanilla tameable animals, including Touhou Little Maids, as servants.",
                            "将原版可驯服动物（含车万女仆）视作仆从。")
                    .define("enableVanillaTameableServants", true);

            disablePrisonerMiningEtheriumOre = builder.comment(
                            "Prevent Goety prisoners from selecting etherium ore for automatic mining; false allows it.",
                            "禁止Goety囚犯选择以太矿石进行自动采矿；false允许开采。")
                    .define("disablePrisonerMiningEtheriumOre", false);

            // The second push nests the next two entries one level deeper, so their full paths are
            // servant_config.aoe_resistance.maxReduction and
            // servant_config.aoe_resistance.growthRate.
            builder.comment(
                            "Servant area-damage reduction inferred from actual damage events.",
                            "根据实际受击记录推断的仆从范围伤害减免。")
                    .push("aoe_resistance");
            servantAoeMaxReduction = builder.comment(
                            "Maximum inferred AOE reduction fraction at high confidence.",
                            "高可信AOE推断的减伤比例上限。")
                    .defineInRange("maxReduction", 0.6D, 0.0D, 1.0D);
            servantAoeGrowthRate = builder.comment(
                            "Growth coefficient of inferred AOE reduction with same-wave hit count.",
                            "同波受击数量对AOE减伤的增长系数。")
                    .defineInRange("growthRate", 0.25D, 0.0D, 10.0D);
            // Closes aoe_resistance only; without it, the following pop would leave the builder
            // inside servant_config.
            builder.pop();

            builder.pop();
        }
    }

    /**
     * 新玩家预制建筑蓝图。starterPath 为相对 config/ 的模板目录。
     */
    public static class StarterConfig {
        /**
         * Holds a directory string, not a parsed path; the default is goeticlegacy/starters.
         */
        public final ConfigValue<String> starterPath;

        /**
         * Opens and closes a single starter_config section, so starterPath is stored at
         * starter_config.starterPath.
         */
        public StarterConfig(ForgeConfigSpec.Builder builder) {
            builder.comment(
                            "Starter blueprints automatically granted on a new player's first login.",
                            "新玩家首次登录时自动获得的预制建筑蓝图。")
                    .push("starter_config");
            starterPath = builder.comment(
                            "Starter template directory relative to config/, accepting .nbt and .schematic files.",
                            "初始建筑模板目录，相对config/，支持.nbt和.schematic文件。")
                    .define("starterPath", "goeticlegacy/starters");
            builder.pop();
        }
    }

    /**
     * 万象方匣的庇护、休养与出征平衡设置。
     */
    public static class MyriadTesseractConfig {
        /**
         * Tick counts assume 20 game ticks per second; for example, the default of 1200 equals 60
         * seconds, and the upper bound of 720000 equals 10 hours.
         */
        public final IntValue sanctuaryCooldownTicks;
        public final IntValue sanctuaryUsesPerWindow;
        /**
         * The lower bound is 1 rather than 0, so the usage window can never be empty; the default
         * of 12000 ticks equals 10 minutes.
         */
        public final IntValue sanctuaryWindowTicks;
        /**
         * The default of 600 ticks equals 30 seconds, while woundedRecoveryTicks defaults to 6000
         * ticks, which is 5 minutes.
         */
        public final IntValue normalRecoveryTicks;
        public final IntValue woundedRecoveryTicks;
        /**
         * Stored under the key recoveryHealthPerSecond, not the field name, so anyone editing the
         * file must use that key.
         */
        public final DoubleValue recoveryPerSecond;
        /**
         * Stored under expeditionStrengthAmplifier; the range is 0 to 10, default 0.
         */
        public final IntValue expeditionAmplifier;
        public final IntValue deploymentChargeTicks;
        public final IntValue groupDeploymentChargeTicks;
        public final IntValue groupDeploymentCooldownTicks;
        /**
         * Allowed from 1 to 8, and the default already sits at the maximum of 8, so the file can
         * lower the limit but never raise it.
         */
        public final IntValue groupDeploymentMaxUnits;
        // 旧战利品仓的取回容量，仓库已退役
        public final IntValue lootStorageSlots;

        /**
         * Everything is registered under one myriad_tesseract section that the single pop at the
         * end closes.
         */
        public MyriadTesseractConfig(ForgeConfigSpec.Builder builder) {
            builder.comment(
                            "Myriad Tesseract balance for shelter, rest and deployment.",
                            "万象方匣的庇护、休养与出征。")
                    .push("myriad_tesseract");

            sanctuaryCooldownTicks = builder.comment(
                            "Sanctuary ability cooldown in game ticks.",
                            "庇护技能冷却，单位游戏刻。")
                    .defineInRange("sanctuaryCooldownTicks", 1200, 0, 720000);
            sanctuaryUsesPerWindow = builder.comment(
                            "Sanctuary uses allowed per window.",
                            "每个庇护窗口内可使用的次数。")
                    .defineInRange("sanctuaryUsesPerWindow", 4, 0, 64);
            sanctuaryWindowTicks = builder.comment(
                            "Sanctuary usage-count window in ticks.",
                            "庇护次数统计窗口，单位游戏刻。")
                    .defineInRange("sanctuaryWindowTicks", 12000, 1, 720000);
            normalRecoveryTicks = builder.comment(
                            "Normal servant recovery time in ticks.",
                            "普通仆从休养所需时间，单位游戏刻。")
                    .defineInRange("normalRecoveryTicks", 600, 0, 720000);
            woundedRecoveryTicks = builder.comment(
                            "Wounded servant recovery time in ticks.",
                            "受伤仆从休养所需时间，单位游戏刻。")
                    .defineInRange("woundedRecoveryTicks", 6000, 0, 720000);
            recoveryPerSecond = builder.comment(
                            "Health points restored per second during recovery; 1 point is half a heart.",
                            "休养时每秒回复的生命点数，1点为半颗心。")
                    .defineInRange("recoveryHealthPerSecond", 1.0D, 0.0D, 1024.0D);
            expeditionAmplifier = builder.comment(
                            "Expedition Strength amplifier; 0 means level I.",
                            "出征力量效果强度，0表示一级。")
                    .defineInRange("expeditionStrengthAmplifier", 0, 0, 10);
            deploymentChargeTicks = builder.comment(
                            "Single-unit deployment charge time in ticks.",
                            "单体出征蓄力时间，单位游戏刻。")
                    .defineInRange("deploymentChargeTicks", 20, 1, 200);
            groupDeploymentChargeTicks = builder.comment(
                            "One charge window for a whole deployment group, in ticks; does not grow linearly with group size.",
                            "整组出征的蓄力时间，单位游戏刻。")
                    .defineInRange("groupDeploymentChargeTicks", 30, 1, 400);
            groupDeploymentCooldownTicks = builder.comment(
                            "Group deployment cooldown in ticks.",
                            "整组出征冷却，单位游戏刻。")
                    .defineInRange("groupDeploymentCooldownTicks", 40, 0, 1200);
            groupDeploymentMaxUnits = builder.comment(
                            "Maximum servants per group deployment.",
                            "每组出征的仆从数量上限。")
                    .defineInRange("groupDeploymentMaxUnits", 8, 1, 8);
            // Registered with a lower bound of 9, an upper bound of 4095 and a default of 180
            // slots.
            lootStorageSlots = builder.comment("Legacy loot-store withdrawal capacity; storage is retired and accepts no deposits. Lowering this never deletes existing items.", "旧战利品仓取回兼容容量；仓库已退役，只取不存，已有物品不会因容量减小而删除").defineInRange("lootStorageSlots", 180, 9, 4095);

            builder.pop();
        }
    }
}
