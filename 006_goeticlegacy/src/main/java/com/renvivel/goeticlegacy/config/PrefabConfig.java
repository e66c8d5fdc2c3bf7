/*
 * Declares the "prefab_config" section of a Forge config spec and keeps a typed handle for each
 * entry, so other code reads the loaded value through the handle instead of parsing the file. The
 * constructor runs on a builder still being assembled: it pushes the section, defines every entry
 * with its key, default and, for numbers, an inclusive range, then pops. All handles are final and
 * assigned once, in declaration order, during that single pass.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Every field is a ForgeConfigSpec value handle rather than a plain number or flag, so a reload of
 * the config file is seen by callers without rebuilding this object.
 */
public class PrefabConfig {
    /**
     * Creation size limits on one axis, split by game mode: per the builder text, creative uses
     * maxCreateSize and survival uses survivalMaxCreateSize, whose upper bound of 128 is half the
     * creative bound of 256.
     */
    public final ForgeConfigSpec.IntValue maxCreateSize;
    public final ForgeConfigSpec.IntValue survivalMaxCreateSize;
    public final ForgeConfigSpec.IntValue maxBlocksPerTick;
    public final ForgeConfigSpec.IntValue maxBlocksPerChunk;
    public final ForgeConfigSpec.IntValue maxDeployFileSize;
    /**
     * Soul cost factor per non-air block, combined with the ratio cap below; for example 301
     * blocks at 0.5 give ceil(150.5) = 151 before the cap is applied.
     */
    public final ForgeConfigSpec.DoubleValue soulCostPerBlock;
    public final ForgeConfigSpec.IntValue targetJobTicks;
    /**
     * Upper share of the ark's maximum soul capacity that one deployment may cost; with a capacity
     * of 100000 and the default 0.8, no deployment costs more than 80000.
     */
    public final ForgeConfigSpec.DoubleValue soulCostRatioCap;
    public final ForgeConfigSpec.BooleanValue enableDimensionFilter;
    public final ForgeConfigSpec.BooleanValue debugJobMessages;
    public final ForgeConfigSpec.BooleanValue generateLootOnFirstPrefabDeployment;
    /**
     * Manifest building throttles on two budgets per tick, a block count and a wall-clock time in
     * microseconds, so the default 1500 µs is 1.5 ms of each tick.
     */
    public final ForgeConfigSpec.IntValue manifestMaxBlocksPerTick;
    public final ForgeConfigSpec.IntValue manifestMaxMicrosPerTick;
    public final ForgeConfigSpec.IntValue platformTargetTicks;
    public final ForgeConfigSpec.IntValue platformMaxBlocksPerTick;
    /**
     * The pause and resume thresholds form a hysteresis band: building pauses when smoothed MSPT
     * rises above 47 and resumes only when it falls below 40, so load between the two keeps the
     * current state instead of toggling every tick.
     */
    public final ForgeConfigSpec.DoubleValue manifestPauseMspt;
    public final ForgeConfigSpec.DoubleValue manifestResumeMspt;
    /**
     * Feature switches and minimum camera bounds for the interactive session and observation
     * camera; the radii are floors that larger prefabs enlarge as needed.
     */
    public final ForgeConfigSpec.BooleanValue continuousInteractionEnabled;
    public final ForgeConfigSpec.BooleanValue observationEnabled;
    public final ForgeConfigSpec.IntValue observationRadius;
    public final ForgeConfigSpec.IntValue observationVerticalRadius;
    /**
     * Settings for re-sending authoritative state where retract_placeholder blocks were replaced:
     * a master flag, a diagnostics flag, a delay and a per-tick rate limit.
     */
    public final ForgeConfigSpec.BooleanValue placeholderFinalStateResync;
    public final ForgeConfigSpec.BooleanValue placeholderTransitionDiagnostics;
    public final ForgeConfigSpec.IntValue placeholderResyncDelayTicks;
    public final ForgeConfigSpec.IntValue placeholderResyncBlocksPerTick;
    /**
     * Post-deployment client convergence, done in two ways: forcing render section rebuilds, and
     * re-sending whole chunks with light data, each with its own switch and per-tick limit.
     */
    public final ForgeConfigSpec.BooleanValue finalSectionRebuild;
    public final ForgeConfigSpec.IntValue finalSectionRebuildDelayTicks;
    public final ForgeConfigSpec.IntValue finalSectionRebuildChunksPerTick;
    public final ForgeConfigSpec.BooleanValue finalAuthoritativeChunkResync;
    public final ForgeConfigSpec.IntValue finalAuthoritativeChunksPerTick;

    public PrefabConfig(ForgeConfigSpec.Builder builder) {
        // Opens the nested section; every entry defined until the pop at the end lands under
        // prefab_config, and without that pop, entries defined later on the shared builder would
        // also nest inside it.
        builder.comment("---- 预制建筑通用配置 ----",
                "控制 CREATE 捕获模式、动画速度、灵魂消耗等。",
                "")
                .push("prefab_config");

        maxCreateSize = builder
                .comment("CREATE 捕获模式允许的最大单轴尺寸（方块数）。",
                        "注意：实际可创建的方块数受灵魂能量上限制约（soulCostRatioCap）。",
                        "增大此值会增加预览网络包大小和动画时长。",
                        "[默认: 64] [范围: 16 ~ 256]")
                .defineInRange("maxCreateSize", 128, 16, 256);

        survivalMaxCreateSize = builder
                .comment("生存模式下 CREATE 捕获的最大单轴尺寸（方块数）。",
                        "创造模式不受此限制（使用上方 maxCreateSize）。",
                        "[默认: 48] [范围: 8 ~ 128]")
                .defineInRange("survivalMaxCreateSize", 48, 8, 128);

        // Per-tick ceiling for the deploy and retract animation: at the default of 120, and with
        // 20 ticks per second, at most 2400 blocks are handled each second.
        maxBlocksPerTick = builder
                .comment("部署/收回动画每 tick 最多处理的方块数。",
                        "增大此值可加快大建筑动画速度，但会增加每 tick 的服务端开销。",
                        "20 = 原版默认速度，120 ≈ 5 分钟处理 240k 方块。",
                        "增大时可配合 SPEED_6X / SPEED_10X 速度预设实现极速部署。",
                        "[默认: 120] [范围: 20 ~ 2000]")
                .defineInRange("maxBlocksPerTick", 120, 20, 2000);

        // A template of 50000 blocks at the default of 20000 needs at least three segments,
        // because no segment may exceed the limit; Y-axis slicing can make segments smaller than
        // the limit.
        maxBlocksPerChunk = builder
                .comment("分段部署每段的最大方块数。",
                        "超大模板（NBT 压缩 > 1MB）自动按 Y 轴切片，每段不超过这个值。",
                        "增大此值可减少分段数但增加单段内存。20000 ≈ 2MB PendingBlock。",
                        "[默认: 20000] [范围: 1000 ~ 200000]")
                .defineInRange("maxBlocksPerChunk", 20000, 1000, 200000);

        // The unit is megabytes of compressed file size, so the default of 10 rejects templates
        // whose compressed file exceeds 10 MB.
        maxDeployFileSize = builder
                .comment("可部署的模板文件最大压缩大小（MB）。",
                        "超过此值的模板拒绝部署，防止解压后过大导致 OOM。",
                        "对于 2GB JVM 堆，5MB 压缩 ≈ 200MB 对象图，是安全上限。",
                        "已调至 10MB 以配合 -Xmx4G 测试超大文件。",
                        "[默认: 10] [范围: 1 ~ 100]")
                .defineInRange("maxDeployFileSize", 10, 1, 100);

        soulCostPerBlock = builder
                .comment("每放置一个非空气方块消耗的灵魂能量倍率。",
                        "最终消耗 = ceil(方块数 × 此值)，再受 soulCostRatioCap 限制。",
                        "[默认: 0.5] [范围: 0.01 ~ 10.0]")
                .defineInRange("soulCostPerBlock", 0.5, 0.01, 10.0);

        // The default of 6000 ticks is 300 seconds at 20 ticks per second; per the text, large
        // builds approach this length instead of exceeding it.
        targetJobTicks = builder
                .comment("动画目标总时长（tick，20 tick = 1 秒）。",
                        "小建筑快速完成，大建筑渐近趋向此值。6000 = 5 分钟。",
                        "[默认: 6000] [范围: 600 ~ 24000]")
                .defineInRange("targetJobTicks", 6000, 600, 24000);

        soulCostRatioCap = builder
                .comment("单次部署的灵魂消耗占方舟最大灵魂能量的比例上限。",
                        "以 Goety 配置中方舟的最大灵魂容量（maxArcaSouls，默认 100000）为基准，",
                        "而非玩家当前容器（图腾/方舟）的实际上限，确保跨容器类型的上限一致。",
                        "eg. 0.8 = 最多消耗方舟上限 80% 的灵魂能量。此值独立于 maxCreateSize，",
                        "即使配置允许更大的选区，灵魂消耗也不会超过此上限。",
                        "[默认: 0.8] [范围: 0.1 ~ 1.0]")
                .defineInRange("soulCostRatioCap", 0.8, 0.1, 1.0);

        enableDimensionFilter = builder
                .comment("启用维度方块过滤。",
                        "启用后，在下界（ultraWarm 维度）部署建筑时，会自动过滤掉水源方块和气泡柱。",
                        "防止玩家在下界通过预制建筑系统放置不应该存在的液体。",
                        "关闭后还原旧行为，不作任何维度检查。",
                        "[默认: true]")
                .define("enableDimensionFilter", true);

        debugJobMessages = builder
                .comment("在聊天框显示预制建筑事务的启动信息和 Job UUID。",
                        "仅供开发和管理员诊断使用；失败原因不受此项影响，始终向玩家显示。",
                        "[默认: false]")
                .define("debugJobMessages", false);

        generateLootOnFirstPrefabDeployment = builder
                .comment("非 CREATE/COPY 来源的遗迹首次部署时，是否保留模板内的容器战利品。",
                        "关闭后只净化该次部署的箱子/容器 NBT；不会修改模板或玩家创建、回收的建筑。",
                        "Shift 建筑查看器会显示首次部署战利品已被禁用。",
                        "[默认: true]")
                .define("generateLootOnFirstPrefabDeployment", true);

        manifestMaxBlocksPerTick = builder
                .comment("自适应降速前，每个服务端 tick 最多应用的清单方块数 [默认: 64，范围: 1 ~ 4096]")
                .defineInRange("manifestMaxBlocksPerTick", 64, 1, 4096);

        manifestMaxMicrosPerTick = builder
                .comment("自适应降速前，每个服务端 tick 用于清单构建的墙钟时间上限（微秒） [默认: 1500，范围: 100 ~ 50000]")
                .defineInRange("manifestMaxMicrosPerTick", 1500, 100, 50000);

        // Platform deployment pairs a target length with a hard rate limit: at the defaults, 300
        // ticks (15 seconds) at up to 512 blocks per tick cover at most 153600 blocks.
        platformTargetTicks = builder
                .comment("系统托管的个人维度平台部署的目标时长（tick） [默认: 300，范围: 40 ~ 6000]")
                .defineInRange("platformTargetTicks", 300, 40, 6000);

        platformMaxBlocksPerTick = builder
                .comment("系统托管的个人维度平台部署的每 tick 方块硬上限 [默认: 512，范围: 16 ~ 4096]")
                .defineInRange("platformMaxBlocksPerTick", 512, 16, 4096);

        manifestPauseMspt = builder
                .comment("平滑 MSPT 高于此值时暂停清单构建 [默认: 47.0，范围: 20.0 ~ 200.0]")
                .defineInRange("manifestPauseMspt", 47.0, 20.0, 200.0);

        manifestResumeMspt = builder
                .comment("平滑 MSPT 低于此值时恢复清单构建 [默认: 40.0，范围: 10.0 ~ 199.0]")
                .defineInRange("manifestResumeMspt", 40.0, 10.0, 199.0);

        continuousInteractionEnabled = builder
                .comment("启用连续的预制建筑瞄准/调整/确认会话 [默认: true]")
                .define("continuousInteractionEnabled", true);

        observationEnabled = builder
                .comment("启用受限的预制建筑观察相机 [默认: true]")
                .define("observationEnabled", true);

        observationRadius = builder
                .comment("观察相机的最小水平半径；大型预制会按需自动扩大 [默认: 48，范围: 8 ~ 128]")
                .defineInRange("observationRadius", 48, 8, 128);

        observationVerticalRadius = builder
                .comment("观察相机的最小垂直半径；高预制会按需自动扩大 [默认: 32，范围: 4 ~ 96]")
                .defineInRange("observationVerticalRadius", 32, 4, 96);

        placeholderFinalStateResync = builder
                .comment("retract_placeholder 被替换后，重发该位置的权威方块状态。",
                        "针对客户端残留“隐形但可碰撞占位方块”的定向修复。")
                .define("placeholderFinalStateResync", true);

        placeholderTransitionDiagnostics = builder
                .comment("每个替换 retract_placeholder 的 Job 输出一条精简汇总日志 [默认: true]")
                .define("placeholderTransitionDiagnostics", true);

        // The minimum of 1 means the re-send always waits at least one tick after the replacement;
        // the default of 20 is one second.
        placeholderResyncDelayTicks = builder
                .comment("定向权威状态重发前的延迟（tick，20 tick = 1 秒） [默认: 20，范围: 1 ~ 200]")
                .defineInRange("placeholderResyncDelayTicks", 20, 1, 200);

        placeholderResyncBlocksPerTick = builder
                .comment("每个服务端 tick 最多重发的占位替换状态数 [默认: 256，范围: 1 ~ 4096]")
                .defineInRange("placeholderResyncBlocksPerTick", 256, 1, 4096);

        finalSectionRebuild = builder
                .comment("部署落定后，强制客户端重建受影响渲染区段。",
                        "即使客户端方块状态已正确，也能覆盖陈旧的不透明方块网格。")
                .define("finalSectionRebuild", true);

        // Unlike the placeholder delay, this range allows 0, so the rebuild can run with no wait
        // after deployment settles.
        finalSectionRebuildDelayTicks = builder
                .comment("最终客户端区段重建前的延迟，让普通方块包先落定 [默认: 2，范围: 0 ~ 200]")
                .defineInRange("finalSectionRebuildDelayTicks", 2, 0, 200);

        finalSectionRebuildChunksPerTick = builder
                .comment("每个 tick 重建渲染区段的已完成部署区块数上限 [默认: 8，范围: 1 ~ 256]")
                .defineInRange("finalSectionRebuildChunksPerTick", 8, 1, 256);

        finalAuthoritativeChunkResync = builder
                .comment("部署后重发完整权威区块与光照数据，确保客户端最终状态与服务端收敛。",
                        "用于修复大量占位方块转换后，客户端偶发保留空气或过期方块状态的问题。")
                .define("finalAuthoritativeChunkResync", true);

        // The range of 1 to 16 keeps at least one full chunk re-sent per tick while this fallback
        // is enabled.
        finalAuthoritativeChunksPerTick = builder
                .comment("启用回退时，每个 tick 最多重发的完整权威区块数 [默认: 1，范围: 1 ~ 16]")
                .defineInRange("finalAuthoritativeChunksPerTick", 1, 1, 16);

        // Closes the section opened at the top, so entries defined afterwards on the same builder
        // sit outside prefab_config.
        builder.pop();
    }
}
