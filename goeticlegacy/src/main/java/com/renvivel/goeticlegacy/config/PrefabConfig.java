/*
 * Builds the prefab section of a Forge configuration. The constructor takes a shared
 * ForgeConfigSpec.Builder, opens a prefab_config section, and registers each option with a
 * bilingual help text, a default and, for numbers, an allowed range. Each registration returns a
 * typed handle, which is kept in a public final field so other code reads current values through
 * these handles. The options cover feature switches, size and cost limits, per-tick throughput
 * budgets, and the settings for resyncing blocks and chunks to clients after a job. The section is
 * pushed and popped inside the constructor, so the builder leaves at the same nesting level it
 * entered with.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * An instance is only useful once the spec built from the same builder has been registered and
 * loaded, because Forge refuses to return a config value before loading.
 */
public class PrefabConfig {
    /**
     * Each handle is assigned exactly once in the constructor and yields its value through get();
     * the field names match the keys written to the config file.
     */
    public final ForgeConfigSpec.BooleanValue enabled;
    public final ForgeConfigSpec.BooleanValue allowRetraction;
    public final ForgeConfigSpec.BooleanValue allowDesignCapture;
    public final ForgeConfigSpec.BooleanValue allowConstruction;
    public final ForgeConfigSpec.BooleanValue checkClaimPermissions;
    public final ForgeConfigSpec.BooleanValue allowContainerContents;
    public final ForgeConfigSpec.BooleanValue allowClearingAndOverwrite;
    /**
     * Integer handles reject file values outside the range given in their defineInRange call.
     */
    public final ForgeConfigSpec.IntValue retractionStartRange;
    public final ForgeConfigSpec.BooleanValue allowBlueprintImport;
    /**
     * Default 32768 equals a 32 by 32 by 32 cube. The maximum of 50000 is far below the 262144
     * cells of a full 64-per-axis box, so for dense designs the block count, not the axis limit,
     * binds first.
     */
    public final ForgeConfigSpec.IntValue namedExportMaxBlocks;
    public final ForgeConfigSpec.IntValue deploymentStallWarningSeconds;

    /**
     * The general limit ranges from 16 to 256, and the survival limit from 8 to 128. With the
     * defaults 128 and 48, the largest boxes hold 2,097,152 and 110,592 cells.
     */
    public final ForgeConfigSpec.IntValue maxCreateSize;
    public final ForgeConfigSpec.IntValue survivalMaxCreateSize;
    public final ForgeConfigSpec.IntValue maxBlocksPerTick;
    /**
     * Double options use D literals so defaults and bounds match the DoubleValue type expected by
     * defineInRange.
     */
    public final ForgeConfigSpec.DoubleValue soulCostPerBlock;

    public final ForgeConfigSpec.IntValue targetJobTicks;
    public final ForgeConfigSpec.DoubleValue soulCostRatioCap;

    public final ForgeConfigSpec.BooleanValue enableDimensionFilter;
    public final ForgeConfigSpec.BooleanValue debugJobMessages;
    public final ForgeConfigSpec.BooleanValue generateLootOnFirstPrefabDeployment;

    /**
     * These options tune the manifest and platform builders: per-tick block and time budgets, an
     * MSPT pause and resume pair, observation camera radii, and the delayed resync of
     * placeholders, render sections and whole chunks.
     */
    public final ForgeConfigSpec.IntValue manifestMaxBlocksPerTick;
    public final ForgeConfigSpec.IntValue manifestMaxMicrosPerTick;
    public final ForgeConfigSpec.IntValue platformTargetTicks;
    public final ForgeConfigSpec.IntValue platformMaxBlocksPerTick;
    public final ForgeConfigSpec.DoubleValue manifestPauseMspt;
    public final ForgeConfigSpec.DoubleValue manifestResumeMspt;
    public final ForgeConfigSpec.BooleanValue continuousInteractionEnabled;
    public final ForgeConfigSpec.BooleanValue observationEnabled;
    public final ForgeConfigSpec.IntValue observationRadius;
    public final ForgeConfigSpec.IntValue observationVerticalRadius;
    public final ForgeConfigSpec.BooleanValue placeholderFinalStateResync;
    public final ForgeConfigSpec.BooleanValue placeholderTransitionDiagnostics;
    public final ForgeConfigSpec.IntValue placeholderResyncDelayTicks;
    public final ForgeConfigSpec.IntValue placeholderResyncBlocksPerTick;
    public final ForgeConfigSpec.BooleanValue finalSectionRebuild;
    public final ForgeConfigSpec.IntValue finalSectionRebuildDelayTicks;
    public final ForgeConfigSpec.IntValue finalSectionRebuildChunksPerTick;
    public final ForgeConfigSpec.BooleanValue finalAuthoritativeChunkResync;
    public final ForgeConfigSpec.IntValue finalAuthoritativeChunksPerTick;

    public PrefabConfig(ForgeConfigSpec.Builder builder) {
        // The comment call just before push documents the section itself. push nests every key
        // after it under prefab_config until the pop at the end, so the first option is stored as
        // prefab_config.enabled.
        builder.comment("Controls new prefab operations; existing jobs, paid deliveries and rollback may finish.",
                "控制新发起的预制建筑操作；已有任务、已付款交付和回滚允许收尾。")
                .push("prefab_config");

        // builder.comment applies only to the next define call, so each comment must come right
        // before its own option.
        this.enabled = builder.comment("Allow players to start new prefab operations.",
                "允许玩家发起新的预制建筑操作。")
                .define("enabled", true);

        this.allowRetraction = builder.comment("Allow retraction and CREATE capture that removes world blocks; ordinary built-in construction remains available.",
                "允许回收及移除世界方块的CREATE捕获；普通内置遗响建造仍可使用。")
                .define("allowRetraction", true);

        this.allowDesignCapture = builder.comment("Allow new design capture/writes, including archive imports and exact creative copies; construction has its own switch.",
                "允许新的拓印采集及写入，含档案导入和创造模式原样复制；已有拓印建造由独立开关控制。")
                .define("allowDesignCapture", true);

        this.allowConstruction = builder.comment("Allow material construction from captured designs; ordinary built-in construction remains available.",
                "允许使用拓印遗响发起材料建造；普通内置遗响建造仍可使用。")
                .define("allowConstruction", true);

        this.checkClaimPermissions = builder.comment("Check installed FTB Chunks/Open Parties and Claims permissions; disabling does not bypass vanilla or other mods' protection.",
                "查询已安装的FTB Chunks/Open Parties and Claims领地权限；关闭不绕过原版或其它模组保护。")
                .define("checkClaimPermissions", true);

        this.allowContainerContents = builder.comment("Allow container items in new captures, design manufacturing and creative copies; included items must be paid in full.",
                "允许新拓印、拓印制造和创造复制包含容器物品；包含的物品须完整支付。")
                .define("allowContainerContents", true);

        this.allowClearingAndOverwrite = builder.comment("Allow clearing/overwriting for new construction; otherwise require no overlap. Cleared blocks give no drops or refunds.",
                "允许新建造清场或覆盖，否则须无重叠；清除的方块无掉落、无返还。")
                .define("allowClearingAndOverwrite", true);

        // The range 1 to 4096 is in blocks, measured from the edge of the bounding box rather than
        // from its centre.
        this.retractionStartRange = builder.comment("Retraction start distance from the building's bounding-box edge, in blocks; same dimension only. Players may leave after acceptance.",
                "发起回收到原建筑包围盒边缘的距离，单位格，仅限同维度；任务接纳后玩家可离开。")
                .defineInRange("retractionStartRange", 128, 1, 4096);

        this.allowBlueprintImport = builder.comment("Allow players to upload standard structure NBT designs. Writing a blueprint still costs an empty echo.",
                "允许上传标准结构NBT设计；写入蓝图仍消耗空白遗响。")
                .define("allowBlueprintImport", true);

        // Zero lies inside the allowed range so that automatic export can be switched off without
        // a separate flag. The 64-per-axis and 8 MiB limits quoted in the help text are not
        // enforced by this option.
        this.namedExportMaxBlocks = builder.comment("Automatically export captured READY buildings up to this block count (0 disables). Also limited to 64 per axis and 8 MiB decoded NBT;",
                "larger designs remain exportable on demand.",
                "自动导出不超过此方块数的已捕获READY建筑；0禁用。另受每轴64格、解码NBT 8MiB限制；更大设计仍可按需导出。")
                .defineInRange("namedExportMaxBlocks", 32768, 0, 50000);

        // 部署卡住时只提醒玩家，绝不自动取消或退还已经移动的半完成建造。
        this.deploymentStallWarningSeconds = builder.comment("Seconds without deployment progress before warning; does not cancel or refund partial builds.",
                "部署无进展至告警的秒数；不自动取消或退还部分建造。")
                .defineInRange("deploymentStallWarningSeconds", 60, 30, 3600);

        // Range 16 to 256 per axis. The help text notes that the soul-cost cap can reject a
        // capture that fits this size.
        this.maxCreateSize = builder.comment("Capture limit per axis, in blocks; the soul-cost cap also limits block count.",
                "捕获建筑的每轴尺寸上限，单位格；实际方块数还受灵魂费用上限限制。")
                .defineInRange("maxCreateSize", 128, 16, 256);

        // The survival ceiling of 128 equals the general default. Creative players bypass this
        // value entirely.
        this.survivalMaxCreateSize = builder.comment("Survival capture limit per axis, in blocks; creative mode uses the general capture limit.",
                "生存模式捕获建筑的每轴尺寸上限，单位格；创造模式使用通用捕获上限。")
                .defineInRange("survivalMaxCreateSize", 48, 8, 128);

        // With the default 120 blocks per tick and 20 ticks per second, the base rate is 2400
        // blocks per second before speed presets apply.
        this.maxBlocksPerTick = builder.comment("Base deployment/retraction block budget per tick; speed presets also affect throughput.",
                "部署或收回每tick的基础方块处理量；吞吐量也受速度预设影响。")
                .defineInRange("maxBlocksPerTick", 120, 20, 2000);

        // With the default 0.5, a design with 1001 non-air blocks costs 500.5, which rounds up to
        // 501 before the cap is applied.
        this.soulCostPerBlock = builder.comment("Soul cost per non-air block, rounded up and bounded by the soul-cost cap.",
                "每个非空气方块消耗的灵魂能量；总费用向上取整，受灵魂费用上限限制。")
                .defineInRange("soulCostPerBlock", 0.5D, 0.01D, 10.0D);

        // At 20 ticks per second, the default 6000 ticks is five minutes, and the range spans 30
        // seconds to 20 minutes.
        this.targetJobTicks = builder.comment("Target animation duration in ticks; small builds finish faster and large builds approach this duration.",
                "动画目标时长，单位游戏刻；小建筑较快完成，大建筑逐渐接近此时长。")
                .defineInRange("targetJobTicks", 6000, 600, 24000);

        // The cap is a fraction between 0.1 and 1.0 of the largest Soul Arca capacity, so with 0.8
        // a single job can never be charged the full capacity.
        this.soulCostRatioCap = builder.comment("Soul-cost cap as a fraction of Goety maximum Soul Arca capacity.",
                "灵魂费用上限占Goety最大灵魂方舟容量的比例。")
                .defineInRange("soulCostRatioCap", 0.8D, 0.1D, 1.0D);

        this.enableDimensionFilter = builder.comment("Filter water sources and bubble columns in dimensions where water evaporates.",
                "在会蒸发水的维度部署时，过滤水源及气泡柱。")
                .define("enableDimensionFilter", true);

        this.debugJobMessages = builder.comment("Show job-start messages and identifiers in chat; failures remain visible when disabled.",
                "在聊天框显示建筑任务启动信息和标识；关闭后仍显示失败原因。")
                .define("debugJobMessages", false);

        this.generateLootOnFirstPrefabDeployment = builder.comment("Keep template container loot on the first deployment, excluding player captures/copies; false clears only that deployment, not templates.",
                "遗响首次部署时保留模板容器战利品，玩家捕获或复制的建筑除外；关闭仅清理该次部署，不修改模板。")
                .define("generateLootOnFirstPrefabDeployment", true);

        // This count budget and the microsecond budget below both limit the work done in one tick.
        // They are starting points that adaptive throttling may lower.
        this.manifestMaxBlocksPerTick = builder.comment("Maximum manifest blocks applied per server tick before adaptive throttling.",
                "自适应降速前，每个服务端 tick 最多应用的清单方块数")
                .defineInRange("manifestMaxBlocksPerTick", 64, 1, 4096);
        // The default 1500 microseconds is 1.5 ms, about 3 percent of the 50 ms that one tick may
        // take at 20 ticks per second.
        this.manifestMaxMicrosPerTick = builder.comment("Manifest construction wall-clock budget per server tick in microseconds, before adaptive throttling.",
                "自适应降速前，每个服务端 tick 用于清单构建的墙钟时间上限（微秒）")
                .defineInRange("manifestMaxMicrosPerTick", 1500, 100, 50000);
        // The default 300 ticks is 15 seconds. The hard cap of 512 blocks per tick below limits
        // how fast a large platform can go.
        this.platformTargetTicks = builder.comment("Target deployment duration in ticks for system-managed personal-dimension platforms.",
                "系统托管的个人维度平台部署的目标时长（tick）")
                .defineInRange("platformTargetTicks", 300, 40, 6000);
        this.platformMaxBlocksPerTick = builder.comment("Hard block budget per tick for system-managed platform deployment.",
                "系统托管的个人维度平台部署的每 tick 方块硬上限")
                .defineInRange("platformMaxBlocksPerTick", 512, 16, 4096);
        // The pause threshold has the higher default, 47 against 40. A smoothed MSPT between the
        // two meets neither the pause condition nor the resume condition.
        this.manifestPauseMspt = builder.comment("Pause manifest construction above this smoothed MSPT.",
                "平滑 MSPT 高于此值时暂停清单构建")
                .defineInRange("manifestPauseMspt", 47.0D, 20.0D, 200.0D);
        this.manifestResumeMspt = builder.comment("Resume manifest construction below this smoothed MSPT.",
                "平滑 MSPT 低于此值时恢复清单构建")
                .defineInRange("manifestResumeMspt", 40.0D, 10.0D, 199.0D);
        this.continuousInteractionEnabled = builder.comment("Enable continuous prefab aim/adjust/confirm sessions.",
                "启用连续的预制建筑瞄准/调整/确认会话")
                .define("continuousInteractionEnabled", true);
        this.observationEnabled = builder.comment("Enable the bounded prefab observation camera.",
                "启用受限的预制建筑观察相机")
                .define("observationEnabled", true);
        // Both camera radii are lower bounds only. The help texts say that larger or taller
        // prefabs widen the camera beyond them.
        this.observationRadius = builder.comment("Minimum horizontal camera radius in blocks; large prefabs expand it as needed.",
                "观察相机的最小水平半径；大型预制会按需自动扩大")
                .defineInRange("observationRadius", 48, 8, 128);
        this.observationVerticalRadius = builder.comment("Minimum vertical camera radius in blocks; tall prefabs expand it as needed.",
                "观察相机的最小垂直半径；高预制会按需自动扩大")
                .defineInRange("observationVerticalRadius", 32, 4, 96);
        this.placeholderFinalStateResync = builder.comment("Resend block states after replacing retraction placeholders.",
                "回收占位方块被替换后，重发对应方块状态。")
                .define("placeholderFinalStateResync", true);
        this.placeholderTransitionDiagnostics = builder.comment("Log one replacement summary per retraction-placeholder job.",
                "每个替换回收占位方块的任务输出一条汇总日志。")
                .define("placeholderTransitionDiagnostics", true);
        // The range 1 to 200 ticks is 0.05 to 10 seconds at 20 ticks per second. The minimum of 1
        // keeps at least one tick between the placeholder replacement and the resend.
        this.placeholderResyncDelayTicks = builder.comment("Delay before targeted authoritative-state resend, in game ticks.",
                "定向权威状态重发前的延迟（tick，20 tick = 1 秒）")
                .defineInRange("placeholderResyncDelayTicks", 20, 1, 200);
        this.placeholderResyncBlocksPerTick = builder.comment("Maximum placeholder replacement states resent per server tick.",
                "每个服务端 tick 最多重发的占位替换状态数")
                .defineInRange("placeholderResyncBlocksPerTick", 256, 1, 4096);
        this.finalSectionRebuild = builder.comment("Rebuild affected client render sections after deployment.",
                "部署完成后，重建受影响的客户端渲染区段。")
                .define("finalSectionRebuild", true);
        // The minimum is 0 here, unlike the placeholder delay, so the rebuild may run in the same
        // tick the deployment finishes.
        this.finalSectionRebuildDelayTicks = builder.comment("Delay before final client section rebuild, in ticks, allowing ordinary block packets to settle first.",
                "最终客户端区段重建前的延迟，让普通方块包先落定")
                .defineInRange("finalSectionRebuildDelayTicks", 2, 0, 200);
        this.finalSectionRebuildChunksPerTick = builder.comment("Maximum completed deployment chunks whose render sections are rebuilt per tick.",
                "每个 tick 重建渲染区段的已完成部署区块数上限")
                .defineInRange("finalSectionRebuildChunksPerTick", 8, 1, 256);
        this.finalAuthoritativeChunkResync = builder.comment("Resend complete server chunks and lighting after deployment.",
                "部署完成后，重发完整的服务端区块与光照数据。")
                .define("finalAuthoritativeChunkResync", true);
        // The default of 1 complete chunk per tick and a ceiling of 16 keep this heavier resend,
        // which covers chunks and lighting, well below the render-section budget of up to 256.
        this.finalAuthoritativeChunksPerTick = builder.comment("Maximum complete authoritative chunks resent per tick when this fallback is enabled.",
                "启用回退时，每个 tick 最多重发的完整权威区块数")
                .defineInRange("finalAuthoritativeChunksPerTick", 1, 1, 16);

        // Closes the prefab_config section. Without it, any option the caller registers on this
        // builder afterwards would land inside this section.
        builder.pop();
    }
}
