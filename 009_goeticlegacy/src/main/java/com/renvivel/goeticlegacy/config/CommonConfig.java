/*
 * Defines the mod's common Forge configuration as four nested holder classes. Each holder's
 * constructor takes one shared ForgeConfigSpec.Builder, pushes its own section, registers typed
 * values with defaults and bounds, and then pops back out. The public final fields are the handles
 * other code reads settings through; the constructors only declare them. The builder tracks a path
 * of open sections, so each push needs a matching pop before the next holder is built, or later
 * keys land in the wrong section. Servant settings nest a second section, aoe_resistance, inside
 * servant_config.
 */
package com.renvivel.goeticlegacy.config;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Serves only as a container for the nested holders and declares no state of its own.
 */
public class CommonConfig {
    
    /**
     * Groups the servant source toggles with the AOE-resistance tuning values; each low-confidence
     * value is its own key with its own default rather than a scale of the normal one.
     */
    public static class ServantConfig {
        public final ForgeConfigSpec.BooleanValue enableIronSpellsServants;
        public final ForgeConfigSpec.BooleanValue enableModularGolemsServants;
        public final ForgeConfigSpec.BooleanValue enableVanillaTameableServants;
        public final ForgeConfigSpec.BooleanValue disablePrisonerMiningEtheriumOre;
        
        public final ForgeConfigSpec.BooleanValue debugServantAoeResistance;
        /**
         * Field names carry a servantAoe prefix, but the keys written to the file are the short
         * names given to defineInRange, such as maxReduction. Renaming a field leaves the file
         * untouched, while renaming a key changes which entry is read.
         */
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
         * Expects the builder at the parent level and, after its two pops, leaves it at that same
         * level.
         */
        public ServantConfig(final ForgeConfigSpec.Builder builder) {
            // A comment set just before push attaches to the pushed section, so these lines
            // describe servant_config itself and not its first value.
            builder.comment("控制是否启用来自不同模组的仆从类型",
                    "注意：即使启用，也需要对应模组已安装才会生效", "")
                    .push("servant_config");

            this.enableIronSpellsServants = builder
                    .comment("是否启用 Iron's Spells and Spellbooks 模组的法术召唤物作为仆从",
                            "需要安装 irons_spellbooks 模组 [默认: true]")
                    .define("enableIronSpellsServants", true);

            this.enableModularGolemsServants = builder
                    .comment("是否启用 Modular Golems 模组的傀儡作为仆从",
                            "需要安装 modulargolems 模组 [默认: true]")
                    .define("enableModularGolemsServants", true);

            this.enableVanillaTameableServants = builder
                    .comment("是否启用原版可驯服动物作为仆从", "也包括车万女仆[默认: true]")
                    .define("enableVanillaTameableServants", true);

            this.disablePrisonerMiningEtheriumOre = builder
                    .comment("是否禁止 Goety 的 Prisoner 开采以太矿石",
                            "Prisoner 的采矿是全自动零成本的，效率极高",
                            "启用后将阻止 Prisoner 将以太矿纳入采矿列表",
                            "[默认: false]（不禁止）")
                    .define("disablePrisonerMiningEtheriumOre", false);

            // Opens aoe_resistance under servant_config, so every value defined until the first of
            // the two closing pops is stored under servant_config.aoe_resistance.
            builder.comment("仆从 AOE 抗性行为识别参数。系统只统计真实受击事件，不扫描附近实体。",
                    "修改时间参数后，已有短期 Wave 会继续按创建时的减伤执行。")
                    .push("aoe_resistance");
            this.debugServantAoeResistance = builder
                    .comment("输出 [ServantAOE] Wave 匹配与结算日志 [默认: false]")
                    .define("debugServantAoeResistance", false);
            // Bounded to 0.0–1.0 with a default of 0.60; lowConfidenceMaxReduction further down
            // uses the same bounds with a lower default of 0.40.
            this.servantAoeMaxReduction = builder
                    .defineInRange("maxReduction", 0.60D, 0.0D, 1.0D);
            this.servantAoeGrowthRate = builder
                    .defineInRange("growthRate", 0.25D, 0.0D, 10.0D);
            // Both trusted counts have a floor of 2, so no setting brings them to 1 or 0; the
            // low-confidence default of 4 sits one above the normal default of 3.
            this.servantAoeTrustedCount = builder
                    .defineInRange("trustedCount", 3, 2, 128);
            this.servantAoeLowTrustedCount = builder
                    .defineInRange("lowConfidenceTrustedCount", 4, 2, 128);
            // Low-confidence defaults are tighter than the normal ones: cluster radius 8 against
            // 12 and anchor distance 12 against 16. Each value is range-checked on its own, and no
            // bound ties a low-confidence value to its normal counterpart.
            this.servantAoeClusterRadius = builder
                    .defineInRange("clusterRadius", 12.0D, 1.0D, 128.0D);
            this.servantAoeAnchorDistance = builder
                    .defineInRange("maxAnchorDistance", 16.0D, 1.0D, 256.0D);
            this.servantAoeLowClusterRadius = builder
                    .defineInRange("lowConfidenceClusterRadius", 8.0D, 1.0D, 128.0D);
            this.servantAoeLowAnchorDistance = builder
                    .defineInRange("lowConfidenceMaxAnchorDistance", 12.0D, 1.0D, 256.0D);
            // The lower bound of 0 allows a merge gap of zero, while maxWaveDuration and
            // cleanupInterval must be at least 1.
            this.servantAoeMergeGap = builder
                    .defineInRange("mergeGap", 5, 0, 100);
            this.servantAoeMaxWaveDuration = builder
                    .defineInRange("maxWaveDuration", 20, 1, 200);
            // Defaults of 100 for the normal snapshot TTL and 60 for the low-confidence one share
            // the range 1–1200.
            this.servantAoeSnapshotTtl = builder
                    .defineInRange("snapshotTtl", 100, 1, 1200);
            this.servantAoeLowSnapshotTtl = builder
                    .defineInRange("lowConfidenceSnapshotTtl", 60, 1, 1200);
            this.servantAoePredictionRadius = builder
                    .defineInRange("predictionRadius", 16.0D, 1.0D, 256.0D);
            this.servantAoeLowMaxReduction = builder
                    .defineInRange("lowConfidenceMaxReduction", 0.40D, 0.0D, 1.0D);
            this.servantAoeCleanupInterval = builder
                    .defineInRange("cleanupInterval", 20, 1, 200);
            // Closes aoe_resistance only; the builder is back inside servant_config here.
            builder.pop();

            // Closes servant_config. Without this pop, the next holder's section would nest inside
            // it.
            builder.pop();
        }
    }

    // ===================== 初始建筑（Starter） =====================
    public static class StarterConfig {
        /**
         * define with a plain String default accepts any string. The three mode names appear only
         * in the comment text, so the spec itself does not restrict the value.
         */
        public final ForgeConfigSpec.ConfigValue<String> starterMode;
        public final ForgeConfigSpec.ConfigValue<String> starterPath;

        /**
         * Opens starter_config with a single level and closes it with one pop.
         */
        public StarterConfig(final ForgeConfigSpec.Builder builder) {
            builder.comment("---- 初始建筑（Starter） ----",
                    "新玩家首次登录时自动获得的预制建筑蓝图。",
                    "").push("starter_config");

            this.starterMode = builder
                    .comment("发放模式：",
                             "  \"all\"    — 给予 starters/ 目录下的所有初始建筑",
                             "  \"random\" — 随机选择一个初始建筑（默认）",
                             "  \"none\"   — 禁用初始建筑发放",
                             "[默认: random]")
                    .define("starterMode", "random");

            this.starterPath = builder
                    .comment("初始建筑模板存放目录（相对于 config/）",
                             "此目录下的 .nbt 或 .schematic 文件将作为初始建筑发放。",
                             "首次运行时自动从 JAR 内置 resources 复制示例模板。",
                             "[默认: goeticlegacy/starters]")
                    .define("starterPath", "goeticlegacy/starters");

            builder.pop();
        }
    }
    
    // ===================== 替代品卷轴 =====================
    public static class SubstituteConfig {
        /**
         * The range 0–100 lets 0 be stored, which the comment describes as forbidding any reroll.
         */
        public final ForgeConfigSpec.IntValue maxRerolls;
        public final ForgeConfigSpec.DoubleValue preferenceWeight;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> contentBlacklist;

        public SubstituteConfig(final ForgeConfigSpec.Builder builder) {
            builder.comment("---- 替代品卷轴 ----",
                    "控制仪式产出的打标研究卷轴的随机分配机制。",
                    "").push("substitute_config");
            // Default 1 lies inside 0–100.
            this.maxRerolls = builder
                    .comment("每张卷轴允许的最大重铸次数。",
                            "0 = 不允许重铸（旧行为：已有标签即退化）",
                            "1 = 允许重铸一次（默认）",
                            "N = 允许重铸 N 次",
                            "[默认: 1]")
                    .defineInRange("maxRerolls", 1, 0, 100);
            // The range 0.0–1.0 keeps this value usable as a probability.
            this.preferenceWeight = builder
                    .comment("仪式根据 craftType 偏好某类 content 时的权重。",
                            "每次随机时，有 preferenceWeight 的概率从偏好的类型（典籍/卷轴/术石）中选取，",
                            "剩余概率从其他类型中选取。",
                            "0.0 = 完全均匀随机（无偏好），",
                            "0.7 = 70% 概率选偏好类型（默认），",
                            "1.0 = 强制只从偏好类型中选取。",
                            "[默认: 0.7]")
                    .defineInRange("preferenceWeight", 0.7, 0.0, 1.0);
            // Each list element is checked separately. It must be a String, be non-blank, and make
            // ResourceLocation.m_135820_ return non-null. The && chain short-circuits, so an
            // Integer fails at instanceof, and "  " fails at isBlank before the parse is tried. An
            // empty list has no elements to fail, and the comment says it lets all missing items
            // into the pool.
            this.contentBlacklist = builder
                    .comment("抽取仪式不会产出的暗夜立方内容物品 ID。",
                            "填写完整 ID（modid:item_id）；也兼容仅填写 item_id。",
                            "留空列表 [] 可允许所有缺失物品进入抽取池。",
                            "已有打标卷轴仍可正常使用，不受此名单影响。")
                    .defineList("contentBlacklist",
                            List.of(
                                    "enigmaticlegacy:enigmatic_item",
                                    "enigmaticaddons:sanguinary_handbook"
                            ),
                            entry -> entry instanceof String s
                                    && !s.isBlank()
                                    && ResourceLocation.m_135820_(s) != null);

            // Closes substitute_config so the next holder starts back at the top level.
            builder.pop();
        }
    }
    
    /**
     * Holds balance numbers for sanctuary, recovery, expedition and deployment. Only the group
     * charge and loot storage values carry comments of their own, so the rest appear in the file
     * with key, default and range only.
     */
    public static class MyriadTesseractConfig {
        public final ForgeConfigSpec.IntValue sanctuaryCooldownTicks;
        public final ForgeConfigSpec.IntValue sanctuaryUsesPerWindow;
        public final ForgeConfigSpec.IntValue sanctuaryWindowTicks;
        public final ForgeConfigSpec.IntValue normalRecoveryTicks;
        public final ForgeConfigSpec.IntValue woundedRecoveryTicks;
        /**
         * Several fields differ from their keys: recoveryPerSecond is stored as
         * recoveryHealthPerSecond, expeditionDuration as expeditionDurationTicks, and
         * expeditionAmplifier as expeditionStrengthAmplifier.
         */
        public final ForgeConfigSpec.DoubleValue recoveryPerSecond;
        public final ForgeConfigSpec.IntValue expeditionDuration;
        public final ForgeConfigSpec.IntValue expeditionAmplifier;
        public final ForgeConfigSpec.IntValue deploymentChargeTicks;
        public final ForgeConfigSpec.IntValue groupDeploymentChargeTicks;
        public final ForgeConfigSpec.IntValue groupDeploymentCooldownTicks;
        public final ForgeConfigSpec.IntValue groupDeploymentMaxUnits;
        public final ForgeConfigSpec.DoubleValue groupDeploymentSpacing;
        public final ForgeConfigSpec.IntValue groupDeploymentSearchRadius; // 打包仆从分散落点的搜索半径
        public final ForgeConfigSpec.IntValue lootStorageSlots;

        public MyriadTesseractConfig(final ForgeConfigSpec.Builder builder) {
            builder.comment("万象方匣：庇护、休养、出征的可替换平衡参数")
                    .push("myriad_tesseract");
            this.sanctuaryCooldownTicks = builder
                    .defineInRange("sanctuaryCooldownTicks", 1200, 0, 720000);
            // Uses per window may be 0, but the window length has a floor of 1, so the window is
            // never zero. The defaults are 4 uses per 12000-tick window plus a 1200-tick cooldown.
            this.sanctuaryUsesPerWindow = builder
                    .defineInRange("sanctuaryUsesPerWindow", 4, 0, 64);
            this.sanctuaryWindowTicks = builder
                    .defineInRange("sanctuaryWindowTicks", 12000, 1, 720000);
            this.normalRecoveryTicks = builder
                    .defineInRange("normalRecoveryTicks", 600, 0, 720000);
            // The wounded default of 6000 is ten times the normal default of 600, and both share
            // the bounds 0–720000.
            this.woundedRecoveryTicks = builder
                    .defineInRange("woundedRecoveryTicks", 6000, 0, 720000);
            this.recoveryPerSecond = builder
                    .defineInRange("recoveryHealthPerSecond", 1.0D, 0.0D, 1024.0D);
            this.expeditionDuration = builder
                    .defineInRange("expeditionDurationTicks", 200, 0, 72000);
            this.expeditionAmplifier = builder
                    .defineInRange("expeditionStrengthAmplifier", 0, 0, 10);
            // Single deployment charge defaults to 20 within 1–200, while the group charge below
            // allows up to 400.
            this.deploymentChargeTicks = builder
                    .defineInRange("deploymentChargeTicks", 20, 1, 200);
            this.groupDeploymentChargeTicks = builder
                    .comment("整组出征的一次性蓄力时长，不随人数线性增长")
                    .defineInRange("groupDeploymentChargeTicks", 30, 1, 400);
            this.groupDeploymentCooldownTicks = builder
                    .defineInRange("groupDeploymentCooldownTicks", 40, 0, 1200);
            // The default of 8 equals the upper bound, so the group size can only be lowered, down
            // to 1.
            this.groupDeploymentMaxUnits = builder
                    .defineInRange("groupDeploymentMaxUnits", 8, 1, 8);
            // Spacing is bounded 1.0–8.0, and the search radius beside it may be 0.
            this.groupDeploymentSpacing = builder
                    .defineInRange("groupDeploymentSpacing", 2.0D, 1.0D, 8.0D);
            this.groupDeploymentSearchRadius = builder
                    .defineInRange("groupDeploymentSearchRadius", 6, 0, 24);
            // Capacity is bounded from 9 to 4095 with a default of 180.
            this.lootStorageSlots = builder
                    .comment("觉醒战利品仓的槽位容量；GUI 始终使用滚动窗口，不依赖此值布局")
                    .defineInRange("lootStorageSlots", 180, 9, 4095);
            // Closes myriad_tesseract. It is the last pop in this file and restores the builder to
            // the level the constructor received it at.
            builder.pop();
        }
    }
}
