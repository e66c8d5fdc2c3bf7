/*
 * Builds the mod's common settings as four independent groups. Each group is a nested class whose
 * constructor takes a shared ForgeConfigSpec.Builder, pushes its own section, defines its values
 * and pops back out. The fields keep the returned value handles, through which the current
 * settings are read once the spec is loaded. Because every group writes into the same builder,
 * each constructor must leave the push depth as it found it, or any group defined after it would
 * end up nested inside its section. All numeric limits come from the defineInRange bounds rather
 * than from checks in code.
 */
package com.renvivel.goeticlegacy.config;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * A holder for the nested group classes only: it has no fields or constructor of its own, so
 * nothing here creates the groups.
 */
public class CommonConfig {

    /**
     * Settings for which entity kinds count as servants, the Prisoner ore rule, and the
     * AOE-resistance tuning block. Each value's path in the file is servant_config.<key>, or
     * servant_config.aoe_resistance.<key> for the AOE values.
     */
    public static class ServantConfig {
        public final ForgeConfigSpec.BooleanValue enableIronSpellsServants;
        public final ForgeConfigSpec.BooleanValue enableModularGolemsServants;
        public final ForgeConfigSpec.BooleanValue enableVanillaTameableServants;
        public final ForgeConfigSpec.BooleanValue disablePrisonerMiningEtheriumOre;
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

        public ServantConfig(ForgeConfigSpec.Builder builder) {
            builder.comment("控制是否启用来自不同模组的仆从类型",
                            "注意：即使启用，也需要对应模组已安装才会生效", "")
                    .push("servant_config");

            enableIronSpellsServants = builder.comment(
                            "是否启用 Iron's Spells and Spellbooks 模组的法术召唤物作为仆从",
                            "需要安装 irons_spellbooks 模组 [默认: true]")
                    .define("enableIronSpellsServants", true);

            enableModularGolemsServants = builder.comment(
                            "是否启用 Modular Golems 模组的傀儡作为仆从",
                            "需要安装 modulargolems 模组 [默认: true]")
                    .define("enableModularGolemsServants", true);

            enableVanillaTameableServants = builder.comment(
                            "是否启用原版可驯服动物作为仆从",
                            "也包括车万女仆[默认: true]")
                    .define("enableVanillaTameableServants", true);

            disablePrisonerMiningEtheriumOre = builder.comment(
                            "是否禁止 Goety 的 Prisoner 开采以太矿石",
                            "Prisoner 的采矿是全自动零成本的，效率极高",
                            "启用后将阻止 Prisoner 将以太矿纳入采矿列表",
                            "[默认: false]（不禁止）")
                    .define("disablePrisonerMiningEtheriumOre", false);

            // Opens a second, inner section, so everything up to the first pop lands under
            // servant_config.aoe_resistance. That pop closes only this inner level.
            builder.comment("仆从 AOE 抗性行为识别参数。系统只统计真实受击事件，不扫描附近实体。",
                            "修改时间参数后，已有短期 Wave 会继续按创建时的减伤执行。")
                    .push("aoe_resistance");
            debugServantAoeResistance = builder.comment("输出 [ServantAOE] Wave 匹配与结算日志 [默认: false]")
                    .define("debugServantAoeResistance", false);
            // From here on the keys drop the servantAoe prefix that the fields carry
            // (servantAoeAnchorDistance is stored as maxAnchorDistance), and these keys have no
            // comment of their own. A file value outside 0.0 to 1.0 fails this key's range check.
            servantAoeMaxReduction = builder.defineInRange("maxReduction", 0.60D, 0.0D, 1.0D);
            servantAoeGrowthRate = builder.defineInRange("growthRate", 0.25D, 0.0D, 10.0D);
            // Both trusted counts have a floor of 2, so neither can be set to 0 or 1.
            servantAoeTrustedCount = builder.defineInRange("trustedCount", 3, 2, 128);
            // Each low-confidence key pairs with a normal one, and the defaults differ on every
            // pair: count 4 vs 3, cluster radius 8 vs 12, anchor distance 12 vs 16, snapshot
            // lifetime 60 vs 100, maximum reduction 0.40 vs 0.60.
            servantAoeLowTrustedCount = builder.defineInRange("lowConfidenceTrustedCount", 4, 2, 128);
            servantAoeClusterRadius = builder.defineInRange("clusterRadius", 12.0D, 1.0D, 128.0D);
            servantAoeAnchorDistance = builder.defineInRange("maxAnchorDistance", 16.0D, 1.0D, 256.0D);
            servantAoeLowClusterRadius = builder.defineInRange("lowConfidenceClusterRadius", 8.0D, 1.0D, 128.0D);
            servantAoeLowAnchorDistance = builder.defineInRange("lowConfidenceMaxAnchorDistance", 12.0D, 1.0D, 256.0D);
            // mergeGap is the only integer in this block that may be 0. The trusted counts start
            // at 2, and the other integer timing values start at 1.
            servantAoeMergeGap = builder.defineInRange("mergeGap", 5, 0, 100);
            servantAoeMaxWaveDuration = builder.defineInRange("maxWaveDuration", 20, 1, 200);
            servantAoeSnapshotTtl = builder.defineInRange("snapshotTtl", 100, 1, 1200);
            servantAoeLowSnapshotTtl = builder.defineInRange("lowConfidenceSnapshotTtl", 60, 1, 1200);
            servantAoePredictionRadius = builder.defineInRange("predictionRadius", 16.0D, 1.0D, 256.0D);
            servantAoeLowMaxReduction = builder.defineInRange("lowConfidenceMaxReduction", 0.40D, 0.0D, 1.0D);
            servantAoeCleanupInterval = builder.defineInRange("cleanupInterval", 20, 1, 200);
            builder.pop();

            // Closes servant_config. Dropping either pop would leave every later group nested
            // under this section.
            builder.pop();
        }
    }

    /**
     * Starter building handout settings, stored under starter_config.
     */
    public static class StarterConfig {
        public final ForgeConfigSpec.ConfigValue<String> starterMode;
        public final ForgeConfigSpec.ConfigValue<String> starterPath;

        public StarterConfig(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 初始建筑（Starter） ----",
                            "新玩家首次登录时自动获得的预制建筑蓝图。",
                            "")
                    .push("starter_config");

            // Defined with a plain string default rather than a list of allowed values, so the
            // spec accepts any string here, not only all, random and none.
            starterMode = builder.comment(
                            "发放模式：",
                            "  \"all\"    — 给予 starters/ 目录下的所有初始建筑",
                            "  \"random\" — 随机选择一个初始建筑（默认）",
                            "  \"none\"   — 禁用初始建筑发放",
                            "[默认: random]")
                    .define("starterMode", "random");

            // Only a path string is stored. Nothing in this class checks that the directory
            // exists.
            starterPath = builder.comment(
                            "初始建筑模板存放目录（相对于 config/）",
                            "此目录下的 .nbt 或 .schematic 文件将作为初始建筑发放。",
                            "首次运行时自动从 JAR 内置 resources 复制示例模板。",
                            "[默认: goeticlegacy/starters]")
                    .define("starterPath", "goeticlegacy/starters");

            builder.pop();
        }
    }

    public static class SubstituteConfig {
        public final ForgeConfigSpec.IntValue maxRerolls;
        public final ForgeConfigSpec.DoubleValue preferenceWeight;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> contentBlacklist;

        public SubstituteConfig(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 替代品卷轴 ----",
                            "控制仪式产出的打标研究卷轴的随机分配机制。",
                            "")
                    .push("substitute_config");

            // The range 0 to 100 lets 0 switch rerolling off entirely and caps the count at 100.
            maxRerolls = builder.comment(
                    "每张卷轴允许的最大重铸次数。",
                    "0 = 不允许重铸（旧行为：已有标签即退化）",
                    "1 = 允许重铸一次（默认）",
                    "N = 允许重铸 N 次",
                    "[默认: 1]"
            ).defineInRange("maxRerolls", 1, 0, 100);

            // Bounded to 0.0 to 1.0 because it is used as a probability. The other types share the
            // remainder, 1 - weight, which is 0.3 at the default.
            preferenceWeight = builder.comment(
                    "仪式根据 craftType 偏好某类 content 时的权重。",
                    "每次随机时，有 preferenceWeight 的概率从偏好的类型（典籍/卷轴/术石）中选取，",
                    "剩余概率从其他类型中选取。",
                    "0.0 = 完全均匀随机（无偏好），",
                    "0.7 = 70% 概率选偏好类型（默认），",
                    "1.0 = 强制只从偏好类型中选取。",
                    "[默认: 0.7]"
            ).defineInRange("preferenceWeight", 0.7, 0.0, 1.0);

            // Every list entry must pass the validator: a String that is not blank and for which
            // ResourceLocation.m_135820_ returns non-null. A blank entry or a non-string value
            // such as a number fails, while both default IDs pass.
            contentBlacklist = builder.comment(
                    "抽取仪式不会产出的暗夜立方内容物物品 ID。",
                    "填写完整 ID（modid:item_id）；也兼容仅填写 item_id。",
                    "留空列表 [] 可允许所有缺失物品进入抽取池。",
                    "已有打标卷轴仍可正常使用，不受此名单影响。"
            ).defineList(
                    "contentBlacklist",
                    List.of(
                            "enigmaticlegacy:enigmatic_item",
                            "enigmaticaddons:sanguinary_handbook"
                    ),
                    entry -> entry instanceof String s && !s.isBlank() && ResourceLocation.m_135820_(s) != null
            );

            builder.pop();
        }
    }

    /**
     * Balance values for the tesseract, stored under myriad_tesseract. Most of them are tick
     * counts.
     */
    public static class MyriadTesseractConfig {
        public final ForgeConfigSpec.IntValue sanctuaryCooldownTicks;
        public final ForgeConfigSpec.IntValue sanctuaryUsesPerWindow;
        public final ForgeConfigSpec.IntValue sanctuaryWindowTicks;
        public final ForgeConfigSpec.IntValue normalRecoveryTicks;
        public final ForgeConfigSpec.IntValue woundedRecoveryTicks;
        public final ForgeConfigSpec.DoubleValue recoveryPerSecond;
        public final ForgeConfigSpec.IntValue expeditionDuration;
        public final ForgeConfigSpec.IntValue expeditionAmplifier;
        public final ForgeConfigSpec.IntValue deploymentChargeTicks;
        public final ForgeConfigSpec.IntValue groupDeploymentChargeTicks;
        public final ForgeConfigSpec.IntValue groupDeploymentCooldownTicks;
        public final ForgeConfigSpec.IntValue groupDeploymentMaxUnits;
        public final ForgeConfigSpec.DoubleValue groupDeploymentSpacing;
        public final ForgeConfigSpec.IntValue groupDeploymentSearchRadius;
        public final ForgeConfigSpec.IntValue lootStorageSlots;

        public MyriadTesseractConfig(ForgeConfigSpec.Builder builder) {
            builder.comment("万象方匣：庇护、休养、出征的可替换平衡参数")
                    .push("myriad_tesseract");
            sanctuaryCooldownTicks = builder.defineInRange("sanctuaryCooldownTicks", 1200, 0, 720000);
            sanctuaryUsesPerWindow = builder.defineInRange("sanctuaryUsesPerWindow", 4, 0, 64);
            // The window length has a minimum of 1 while the cooldown and use count may be 0, so
            // the window itself can never be set to zero ticks.
            sanctuaryWindowTicks = builder.defineInRange("sanctuaryWindowTicks", 12000, 1, 720000);
            normalRecoveryTicks = builder.defineInRange("normalRecoveryTicks", 600, 0, 720000);
            woundedRecoveryTicks = builder.defineInRange("woundedRecoveryTicks", 6000, 0, 720000);
            // Three keys are stored under names that differ from their fields: recoveryPerSecond
            // as recoveryHealthPerSecond, expeditionDuration as expeditionDurationTicks, and
            // expeditionAmplifier as expeditionStrengthAmplifier. Changing a key string changes
            // where the file value is read from.
            recoveryPerSecond = builder.defineInRange("recoveryHealthPerSecond", 1.0D, 0.0D, 1024.0D);
            expeditionDuration = builder.defineInRange("expeditionDurationTicks", 200, 0, 72000);
            expeditionAmplifier = builder.defineInRange("expeditionStrengthAmplifier", 0, 0, 10);
            deploymentChargeTicks = builder.defineInRange("deploymentChargeTicks", 20, 1, 200);
            groupDeploymentChargeTicks = builder.comment("整组出征的一次性蓄力时长，不随人数线性增长")
                    .defineInRange("groupDeploymentChargeTicks", 30, 1, 400);
            groupDeploymentCooldownTicks = builder.defineInRange("groupDeploymentCooldownTicks", 40, 0, 1200);
            // The default already equals the upper bound, so the unit count can be lowered from 8
            // but never raised.
            groupDeploymentMaxUnits = builder.defineInRange("groupDeploymentMaxUnits", 8, 1, 8);
            groupDeploymentSpacing = builder.defineInRange("groupDeploymentSpacing", 2.0D, 1.0D, 8.0D);
            groupDeploymentSearchRadius = builder.defineInRange("groupDeploymentSearchRadius", 6, 0, 24);
            lootStorageSlots = builder.comment("旧战利品仓取回兼容容量；仓库已退役，只取不存，已有物品不会因容量减小而删除")
                    .defineInRange("lootStorageSlots", 180, 9, 4095);
            builder.pop();
        }
    }

}
