/*
 * Declares the mod's common Forge config as four nested holder classes. Each constructor registers
 * its entries on a ForgeConfigSpec.Builder passed in by the caller and keeps the returned value
 * handles in final fields, which are read at runtime. Each constructor pushes a named section,
 * defines its entries, then pops back to where it started, so the constructors can run one after
 * another on the same builder without their sections nesting inside each other. A builder
 * comment() call attaches its text to the next push or define, which is how the Chinese strings
 * become comments in the generated config file.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 通用配置
 */
public class CommonConfig {

    /**
     * Holds the switches for which creature sources may act as servants, plus the tuning values
     * for servant area-damage resistance. The AOE values sit one level deeper, in aoe_resistance.
     */
    public static class ServantConfig {

        // 仆从类型配置
        public final ForgeConfigSpec.BooleanValue enableIronSpellsServants;
        public final ForgeConfigSpec.BooleanValue enableModularGolemsServants;
        public final ForgeConfigSpec.BooleanValue enableVanillaTameableServants;
        /**
         * Defaults to false, so Prisoner mining is left alone unless a pack turns this on.
         */
        public final ForgeConfigSpec.BooleanValue disablePrisonerMiningEtheriumOre;

        /**
         * The fields from here down are defined inside aoe_resistance. Each Low-prefixed field
         * pairs with a lowConfidence key and a tighter default, e.g. clusterRadius 12.0 against
         * lowConfidenceClusterRadius 8.0.
         */
        public final ForgeConfigSpec.BooleanValue debugServantAoeResistance;
        public final ForgeConfigSpec.DoubleValue servantAoeMaxReduction;
        public final ForgeConfigSpec.DoubleValue servantAoeGrowthRate;
        public final ForgeConfigSpec.IntValue servantAoeTrustedCount;
        public final ForgeConfigSpec.IntValue servantAoeLowTrustedCount;
        public final ForgeConfigSpec.DoubleValue servantAoeClusterRadius;
        public final ForgeConfigSpec.DoubleValue servantAoeAnchorDistance;
        public final ForgeConfigSpec.DoubleValue servantAoeLowClusterRadius;
        public final ForgeConfigSpec.DoubleValue servantAoeLowAnchorDistance;
        public final ForgeConfigSpec.IntValue servantAoeMergeGap;
        public final ForgeConfigSpec.IntValue servantAoeMaxWaveDuration;
        public final ForgeConfigSpec.IntValue servantAoeSnapshotTtl;
        public final ForgeConfigSpec.IntValue servantAoeLowSnapshotTtl;
        public final ForgeConfigSpec.DoubleValue servantAoePredictionRadius;
        public final ForgeConfigSpec.DoubleValue servantAoeLowMaxReduction;
        public final ForgeConfigSpec.IntValue servantAoeCleanupInterval;

        /**
         * Pushes two sections, so it must end with two pops; a define moved outside its push/pop
         * pair would land in a different section of the file.
         */
        public ServantConfig(ForgeConfigSpec.Builder builder) {
            builder.comment(
                    "控制是否启用来自不同模组的仆从类型",
                    "注意：即使启用，也需要对应模组已安装才会生效",
                    ""
            ).push("servant_config");

            enableIronSpellsServants = builder.comment(
                    "是否启用 Iron's Spells and Spellbooks 模组的法术召唤物作为仆从",
                    "需要安装 irons_spellbooks 模组 [默认: true]"
            ).define("enableIronSpellsServants", true);

            enableModularGolemsServants = builder.comment(
                    "是否启用 Modular Golems 模组的傀儡作为仆从",
                    "需要安装 modulargolems 模组 [默认: true]"
            ).define("enableModularGolemsServants", true);

            enableVanillaTameableServants = builder.comment(
                    "是否启用原版可驯服动物作为仆从",
                    "也包括车万女仆[默认: true]"
            ).define("enableVanillaTameableServants", true);


            disablePrisonerMiningEtheriumOre = builder.comment(
                    "是否禁止 Goety 的 Prisoner 开采以太矿石",
                    "Prisoner 的采矿是全自动零成本的，效率极高",
                    "启用后将阻止 Prisoner 将以太纳入采矿列表",
                    "[默认: false]（不禁止）"
            ).define("disablePrisonerMiningEtheriumOre", false);

            // Pushed while servant_config is still open, so these keys end up at
            // servant_config.aoe_resistance.
            builder.comment(
                    "仆从 AOE 抗性行为识别参数。系统只统计真实受击事件，不扫描附近实体。",
                    "修改时间参数后，已有短期 Wave 会继续按创建时的减伤执行。"
            ).push("aoe_resistance");

            debugServantAoeResistance = builder.comment("输出 [ServantAOE] Wave 匹配与结算日志 [默认: false]")
                    .define("debugServantAoeResistance", false);
            // Only the debug flag carries its own comment; the keys from here on are bare. The
            // range arguments are default, minimum, maximum, e.g. maxReduction is 0.60 within 0.0
            // to 1.0.
            servantAoeMaxReduction = builder.defineInRange("maxReduction", 0.60D, 0.0D, 1.0D);
            servantAoeGrowthRate = builder.defineInRange("growthRate", 0.25D, 0.0D, 10.0D);
            // trustedCount and lowConfidenceTrustedCount both have a floor of 2, so neither can be
            // set to 0 or 1.
            servantAoeTrustedCount = builder.defineInRange("trustedCount", 3, 2, 128);
            servantAoeLowTrustedCount = builder.defineInRange("lowConfidenceTrustedCount", 4, 2, 128);
            servantAoeClusterRadius = builder.defineInRange("clusterRadius", 12.0D, 1.0D, 128.0D);
            servantAoeAnchorDistance = builder.defineInRange("maxAnchorDistance", 16.0D, 1.0D, 256.0D);
            servantAoeLowClusterRadius = builder.defineInRange("lowConfidenceClusterRadius", 8.0D, 1.0D, 128.0D);
            servantAoeLowAnchorDistance = builder.defineInRange("lowConfidenceMaxAnchorDistance", 12.0D, 1.0D, 256.0D);
            // mergeGap may be 0, while the other integer timing entries here start at 1.
            servantAoeMergeGap = builder.defineInRange("mergeGap", 5, 0, 100);
            servantAoeMaxWaveDuration = builder.defineInRange("maxWaveDuration", 20, 1, 200);
            servantAoeSnapshotTtl = builder.defineInRange("snapshotTtl", 100, 1, 1200);
            servantAoeLowSnapshotTtl = builder.defineInRange("lowConfidenceSnapshotTtl", 60, 1, 1200);
            servantAoePredictionRadius = builder.defineInRange("predictionRadius", 16.0D, 1.0D, 256.0D);
            servantAoeLowMaxReduction = builder.defineInRange("lowConfidenceMaxReduction", 0.40D, 0.0D, 1.0D);
            servantAoeCleanupInterval = builder.defineInRange("cleanupInterval", 20, 1, 200);

            // Closes aoe_resistance; the next pop closes servant_config. Dropping either pop would
            // nest every later section under this one.
            builder.pop();
            builder.pop();
        }
    }

    // ==== 替代品卷轴 ====

    public static class SubstituteConfig {

        public final ForgeConfigSpec.IntValue maxRerolls;
        public final ForgeConfigSpec.DoubleValue preferenceWeight;

        public SubstituteConfig(ForgeConfigSpec.Builder builder) {
            builder.comment(
                    "---- 替代品卷轴 ----",
                    "控制仪式产出的打标研究卷轴的随机分配机制。",
                    ""
            ).push("substitute_config");

            // Allowed range is 0 to 100, default 1; per its own comment, 0 keeps the older
            // behaviour of allowing no reroll.
            maxRerolls = builder.comment(
                    "每张卷轴允许的最大重铸次数。",
                    "0 = 不允许重铸（旧行为：已有标签即退化）",
                    "1 = 允许重铸一次（默认）",
                    "N = 允许重铸 N 次",
                    "[默认: 1]"
            ).defineInRange("maxRerolls", 1, 0, 100);

            // Treated as a probability, hence the 0.0 to 1.0 range; with the default 0.7, about
            // seven picks in ten come from the preferred type and three from the others.
            preferenceWeight = builder.comment(
                    "仪式根据 craftType 偏好某类 content 时的权重。",
                    "每次随机时，有 preferenceWeight 的概率从偏好的类型（典籍/卷轴/术石）中选取，",
                    "剩余概率从其他类型中选取。",
                    "0.0 = 完全均匀随机（无偏好），",
                    "0.7 = 70% 概率选偏好类型（默认），",
                    "1.0 = 强制只从偏好类型中选取。",
                    "[默认: 0.7]"
            ).defineInRange("preferenceWeight", 0.7, 0.0, 1.0);

            builder.pop();
        }
    }

    // ==== 初始建筑配置 ====

    public static class StarterConfig {

        /**
         * Defined as a plain string, so the spec accepts any text here; the all, random and none
         * values listed in the comment are not checked by this definition.
         */
        public final ForgeConfigSpec.ConfigValue<String> starterMode;
        public final ForgeConfigSpec.ConfigValue<String> starterPath;

        public StarterConfig(ForgeConfigSpec.Builder builder) {
            builder.comment(
                    "---- 初始建筑（Starter） ----",
                    "新玩家首次登录时自动获得的预制建筑蓝图。",
                    ""
            ).push("starter_config");

            starterMode = builder.comment(
                    "发放模式：",
                    "  \"all\"    — 给予 starters/ 目录下的所有初始建筑",
                    "  \"random\" — 随机选择一个初始建筑（默认）",
                    "  \"none\"   — 禁用初始建筑发放",
                    "[默认: random]"
            ).define("starterMode", "random");

            // Per its comment, this path string is resolved relative to config/; the default uses
            // forward slashes.
            starterPath = builder.comment(
                    "初始建筑模板存放目录（相对于 config/）",
                    "此目录下的 .nbt 或 .schematic 文件将作为初始建筑发放。",
                    "首次运行时自动从 JAR 内置 resources 复制示例模板。",
                    "[默认: goeticlegacy/starters]"
            ).define("starterPath", "goeticlegacy/starters");

            builder.pop();
        }
    }

    // ==== 万象方匣 ====

    public static class MyriadTesseractConfig {

        // 庇护
        public final ForgeConfigSpec.IntValue sanctuaryCooldownTicks;
        /**
         * Pairs by name with sanctuaryWindowTicks, whose default is 20 * 60 * 10 = 12000 ticks and
         * whose minimum is 1 rather than 0; this count itself may be 0.
         */
        public final ForgeConfigSpec.IntValue sanctuaryUsesPerWindow;
        public final ForgeConfigSpec.IntValue sanctuaryWindowTicks;

        // 修复 / 苏醒
        public final ForgeConfigSpec.IntValue normalRecoveryTicks;
        /**
         * Defaults to 20 * 300 = 6000 ticks, ten times the normal 20 * 30 = 600.
         */
        public final ForgeConfigSpec.IntValue woundedRecoveryTicks;
        public final ForgeConfigSpec.DoubleValue recoveryPerSecond;

        // 出征增益
        public final ForgeConfigSpec.IntValue expeditionDuration;
        public final ForgeConfigSpec.IntValue expeditionAmplifier;

        // 整组出征
        public final ForgeConfigSpec.IntValue deploymentChargeTicks;
        public final ForgeConfigSpec.IntValue groupDeploymentChargeTicks;
        public final ForgeConfigSpec.IntValue groupDeploymentCooldownTicks;
        public final ForgeConfigSpec.IntValue groupDeploymentMaxUnits;
        public final ForgeConfigSpec.DoubleValue groupDeploymentSpacing;
        public final ForgeConfigSpec.IntValue groupDeploymentSearchRadius;

        // 战利品仓
        public final ForgeConfigSpec.IntValue lootStorageSlots;

        /**
         * Opens a single section, closed by one pop at the end. Tick values are written as
         * products, e.g. 20 * 60 = 1200 ticks, one minute at 20 ticks per second. The shared upper
         * bound 20 * 60 * 60 * 10 = 720000 ticks is ten hours.
         */
        public MyriadTesseractConfig(ForgeConfigSpec.Builder builder) {
            builder.comment("万象方匣：庇护、休养、出征的可替换平衡参数")
                    .push("myriad_tesseract");
            sanctuaryCooldownTicks = builder.defineInRange("sanctuaryCooldownTicks", 20 * 60, 0, 20 * 60 * 60 * 10);
            sanctuaryUsesPerWindow = builder.defineInRange("sanctuaryUsesPerWindow", 4, 0, 64);
            sanctuaryWindowTicks = builder.defineInRange("sanctuaryWindowTicks", 20 * 60 * 10, 1, 20 * 60 * 60 * 10);
            normalRecoveryTicks = builder.defineInRange("normalRecoveryTicks", 20 * 30, 0, 20 * 60 * 60 * 10);
            woundedRecoveryTicks = builder.defineInRange("woundedRecoveryTicks", 20 * 300, 0, 20 * 60 * 60 * 10);
            // This key and the next two differ from their field names: the file stores
            // recoveryHealthPerSecond, expeditionDurationTicks and expeditionStrengthAmplifier.
            recoveryPerSecond = builder.defineInRange("recoveryHealthPerSecond", 1.0D, 0.0D, 1024.0D);
            expeditionDuration = builder.defineInRange("expeditionDurationTicks", 20 * 10, 0, 20 * 60 * 60);
            expeditionAmplifier = builder.defineInRange("expeditionStrengthAmplifier", 0, 0, 10);
            deploymentChargeTicks = builder.defineInRange("deploymentChargeTicks", 20, 1, 200);
            groupDeploymentChargeTicks = builder.comment("整组出征的一次性蓄力时长，不随人数线性增长")
                    .defineInRange("groupDeploymentChargeTicks", 30, 1, 400);
            groupDeploymentCooldownTicks = builder.defineInRange("groupDeploymentCooldownTicks", 40, 0, 20 * 60);
            // The default of 8 is also the upper bound, so the value can only be lowered from its
            // default.
            groupDeploymentMaxUnits = builder.defineInRange("groupDeploymentMaxUnits", 8, 1, 8);
            groupDeploymentSpacing = builder.defineInRange("groupDeploymentSpacing", 2.0D, 1.0D, 8.0D);
            groupDeploymentSearchRadius = builder.defineInRange("groupDeploymentSearchRadius", 6, 0, 24);
            // Allowed from 9 to 4095 slots, default 180; per the attached comment, the GUI scrolls
            // instead of sizing its layout from this value.
            lootStorageSlots = builder.comment("觉醒战利品仓的槽位容量；GUI 始终使用滚动窗口，不依赖此值布局")
                    .defineInRange("lootStorageSlots", 180, 9, 4095);
            // Closes myriad_tesseract, returning the builder to the nesting level it had on entry.
            builder.pop();
        }
    }
}
