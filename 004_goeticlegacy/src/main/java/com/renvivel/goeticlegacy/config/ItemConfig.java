/*
 * Declares the mod's per-item and per-enchantment settings as nested holder classes. Each holder's
 * constructor takes a shared ForgeConfigSpec.Builder, opens its own named section, defines typed
 * and bounded entries, and closes the section again. Every constructor pops exactly as many levels
 * as it pushes, so the builder returns to the depth it was given and the next holder can be built
 * on the same builder. The public final fields are the handles other code reads at run time. This
 * file only fixes the keys, defaults, ranges, list validators and the text written into the config
 * file.
 */
package com.renvivel.goeticlegacy.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 各神器 / 物品的独立配置分区
 * 每个内部类对应一段 push/pop 之间的配置
 */
public class ItemConfig {

    // ==========================================================
    //  时间加速
    // ==========================================================
    public static class NightCubeActive {
        /**
         * Handle for the extra gameTime added per tick while acceleration runs. The range
         * 1..100000 keeps a hand-edited value from reaching zero or a negative number. At the
         * default of 80, each tick moves world time 81 ticks if the normal tick still runs
         * alongside, or 80 ticks if it does not.
         */
        public final ForgeConfigSpec.IntValue overworldTimeFactor;
        public final ForgeConfigSpec.IntValue randTickRadius;
        public final ForgeConfigSpec.IntValue randTickBonus;
        public final ForgeConfigSpec.IntValue randTickInterval;
        /**
         * Upper clamp applied to the acceleration factor. Its minimum of 2 means an accelerated
         * run can never be configured down to plain speed (factor 1).
         */
        public final ForgeConfigSpec.IntValue timeFlowMaxFactor;
        public final ForgeConfigSpec.BooleanValue enableEntityAccel;
        public final ForgeConfigSpec.IntValue entityAccelRadius;
        public final ForgeConfigSpec.IntValue entityAccelBonus;
        /**
         * Hard time limit for one acceleration run, counted in ticks. The range 100..72000 allows
         * roughly 5 seconds up to 1 hour of accelerated flow.
         */
        public final ForgeConfigSpec.IntValue timeFlowMaxTicks;

        /**
         * Builds the entries for time acceleration under "night_cube_active". Field order and
         * define order match here, so the written file lists keys in declaration order.
         */
        public NightCubeActive(ForgeConfigSpec.Builder builder) {
            // The comment set just before push() describes the section itself, not its first key.
            // Every key defined until the matching pop() lands inside this section, for example
            // night_cube_active.randTickRadius.
            builder.comment("---- 时间加速 ----").push("night_cube_active");
            overworldTimeFactor = builder.comment("每次 tick 推进的额外 gameTime 数值 [默认: 80]")
                    .defineInRange("overworldTimeFactor", 80, 1, 100000);
            randTickRadius = builder.comment("随机刻加速的作用半径（方块） [默认: 4]")
                    .defineInRange("randTickRadius", 4, 1, 64);
            randTickBonus = builder.comment("每个受加速方块每轮额外执行 randomTick 的次数 [默认: 4]")
                    .defineInRange("randTickBonus", 4, 1, 100);
            randTickInterval = builder.comment("随机刻加速的触发间隔（tick） [默认: 2]")
                    .defineInRange("randTickInterval", 2, 1, 200);
            timeFlowMaxFactor = builder.comment("时间加速倍率上限（clamp 上界） [默认: 1000]")
                    .defineInRange("timeFlowMaxFactor", 1000, 2, 100000);
            enableEntityAccel = builder.comment("是否启用实体加速（训练 + 挖矿） [默认: true]")
                    .define("enableEntityAccel", true);
            entityAccelRadius = builder.comment("实体加速的搜索半径（方块），影响范围内的训练实体和囚犯 [默认: 16]")
                    .defineInRange("entityAccelRadius", 16, 1, 64);
            // The three chained comment() calls all belong to this one key. The stated speed-ups
            // of about 5x and 27x apply to the pairing entityAccelBonus=1 with randTickInterval=2,
            // so changing either value changes those figures.
            entityAccelBonus = builder.comment("每轮实体加速的额外 tick 数 [默认: 1]")
                    .comment("与 randTickInterval 共享触发间隔，entityAccelBonus=1 且 interval=2 时，")
                    .comment("训练约加速 5 倍，挖矿约加速 27 倍")
                    .defineInRange("entityAccelBonus", 1, 1, 20);
            // The varargs form of comment() writes each string as its own comment line in the
            // file. This gives the same result as chaining several comment() calls.
            timeFlowMaxTicks = builder.comment(
                            "时间加速最大持续时长（ticks，20 tick = 1 秒）。",
                            "到达此时长后无论是否达到目标时间点，都会强制中止加速。",
                            "这是防止暗夜信标等外部时间锁定导致加速永不终止的安全兜底。",
                            "[默认: 12000 = 10 分钟]")
                    .defineInRange("timeFlowMaxTicks", 12000, 100, 72000);
            // Closes "night_cube_active". Without this pop, the holder built next on this builder
            // would nest its section inside this one and every one of its key paths would change.
            builder.pop();
        }
    }

    // ==========================================================
    //  暗夜立方
    // ==========================================================
    public static class NightCube {
        public final ForgeConfigSpec.DoubleValue magicDamageBonus;
        public final ForgeConfigSpec.DoubleValue finalDamageMultiplier;
        public final ForgeConfigSpec.IntValue fakeNightDurationTicks;
        public final ForgeConfigSpec.IntValue cooldownTicks;
        public final ForgeConfigSpec.LongValue nightStart;
        public final ForgeConfigSpec.LongValue nightEnd;
        public final ForgeConfigSpec.LongValue midnightStart;
        public final ForgeConfigSpec.LongValue midnightEnd;
        /**
         * Handle for the sacrifice recipe list. It is declared near the top of the class but
         * defined last in the constructor, so it appears at the end of the night_cube section in
         * the file.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> sacrificeRecipes;
        /**
         * Page count of the cube's storage. Capacity in slots is three times this value, so the
         * range 1..20 gives 3..60 slots. That is why initialUnlockedSlots also tops out at 60.
         */
        public final ForgeConfigSpec.IntValue maxPages;
        /**
         * Page count assumed for cubes saved without a version marker. The value 0 means "treat
         * them as having the current maxPages". Its range reaches 30, which is 90 slots, above
         * today's 20-page limit.
         */
        public final ForgeConfigSpec.IntValue legacyMigrationPages;
        /**
         * Slots already unlocked on a freshly created cube. Any part above the live capacity is
         * ignored, so 10 with maxPages=3 unlocks only 9.
         */
        public final ForgeConfigSpec.IntValue initialUnlockedSlots;
        public final ForgeConfigSpec.BooleanValue enableLichBonusSlots;
        public final ForgeConfigSpec.IntValue lichBonusSlotCount;
        public final ForgeConfigSpec.BooleanValue requireCurseCheck;
        public final ForgeConfigSpec.IntValue blessCompatBetrayalCost;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> flightProtectionBlacklist;
        public final ForgeConfigSpec.BooleanValue enableMoonInvisibility;
        /**
         * Summon limits are split into loaded-entity caps per player and spawn-rate caps per tick.
         * Living summons and primary projectiles each get both kinds of limit. Secondary
         * projectiles have one cap that serves both roles.
         */
        public final ForgeConfigSpec.IntValue maxSummonedLivingsPerPlayer;
        public final ForgeConfigSpec.IntValue maxSummonedProjectilesPerPlayer;
        public final ForgeConfigSpec.IntValue maxSummonsPerTickLiving;
        /**
         * Unlike the other four summon limits, this one has no 0-means-unlimited escape: its
         * minimum is 16.
         */
        public final ForgeConfigSpec.IntValue maxSummonedSecondaryProjectilesPerPlayer;
        public final ForgeConfigSpec.IntValue maxSummonsPerTickProjectile;

        /**
         * Builds the "night_cube" section: damage, night windows, storage capacity, curse and
         * bless gates, the flight blacklist, moon invisibility and summon caps. The sacrifice list
         * is defined last so it closes the section in the file.
         */
        public NightCube(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 暗夜立方 ----").push("night_cube");
            magicDamageBonus = builder.comment("常驻魔法伤害乘数加成 [默认: 0.05]")
                    .defineInRange("magicDamageBonus", 0.05, 0.0, 10.0);
            finalDamageMultiplier = builder.comment("夜色下最终伤害乘数（满月时最高，对玩家和仆从均生效） [默认: 0.10]")
                    .defineInRange("finalDamageMultiplier", 0.10, 0.0, 10.0);
            fakeNightDurationTicks = builder.comment("非主世界激活「假夜晚」状态时长（ticks） [默认: 1200 = 60秒]")
                    .defineInRange("fakeNightDurationTicks", 1200, 1, 72000);
            cooldownTicks = builder.comment("主动技能冷却时间（ticks） [默认: 3600 = 180秒]")
                    .defineInRange("cooldownTicks", 3600, 0, Integer.MAX_VALUE);
            // The four night and midnight bounds are separate long entries, each clamped to
            // 0..24000, the length of one day in game ticks. The descriptions compare them against
            // gameTime mod 24000. By default the midnight window 17500..18500 lies inside the
            // night window 13000..23000.
            nightStart = builder.comment("夜晚起始 gameTime（mod 24000） [默认: 13000]")
                    .defineInRange("nightStart", 13000L, 0L, 24000L);
            nightEnd = builder.comment("夜晚结束 gameTime（mod 24000） [默认: 23000]")
                    .defineInRange("nightEnd", 23000L, 0L, 24000L);
            midnightStart = builder.comment("午夜判定起始 gameTime [默认: 17500]")
                    .defineInRange("midnightStart", 17500L, 0L, 24000L);
            midnightEnd = builder.comment("午夜判定结束 gameTime [默认: 18500]")
                    .defineInRange("midnightEnd", 18500L, 0L, 24000L);
            // The varargs comment here heads the storage group in the file. It is then followed by
            // further chained lines, all of which attach to maxPages.
            maxPages = builder.comment(
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                            " 容器系统配置",
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    .comment("暗夜立方最大页数（每页3个槽位，容量 = 页数 × 3） [默认: 3，范围: 1-20]")
                    .comment("解锁状态按槽位索引存储（不再是 32 位掩码），因此 1-20 页均可正常生效")
                    .comment("改动后新打开的暗夜立方界面立即使用新容量，无需重启游戏")
                    .comment("调小容量时，超出范围的物品会被暂存并在下次打开界面时返还玩家，不会丢失")
                    .comment("联机时以服务端配置为准，客户端会自动采用服务端容量")
                    .defineInRange("maxPages", 3, 1, 20);
            // Only 0..30 is accepted. Per its description, a value of 0 assumes maxPages was left
            // unchanged during the upgrade. Cubes from different earlier capacities need separate
            // migration passes.
            legacyMigrationPages = builder.comment(
                            "旧无版本暗夜立方的原容量页数；0 假定升级时未改 maxPages。仅用于旧格式迁移，不由解锁数猜容量。")
                    .comment("升级同时改容量时必须填写旧值；不同历史容量需分批迁移。范围 0-30。")
                    .defineInRange("legacyMigrationPages", 0, 0, 30);
            // Accepts 0..60, matching 20 pages × 3 slots. Per its description, the value is read
            // when a cube is created, so later edits leave existing cubes alone.
            initialUnlockedSlots = builder.comment("新创建的暗夜立方初始解锁的槽位数 [默认: 0，范围: 0-60]")
                    .comment("0 = 无初始槽位（需要通过献祭解锁第一个槽位）")
                    .comment("超过当前容量（maxPages × 3）的部分会被自动忽略")
                    .comment("注意：此配置仅影响新创建的暗夜立方，已有存档不受影响")
                    .defineInRange("initialUnlockedSlots", 0, 0, 60);
            enableLichBonusSlots = builder.comment(
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                            " 巫妖额外槽位配置",
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    .comment("是否启用巫妖玩家的额外槽位增益 [默认: true]")
                    .define("enableLichBonusSlots", true);
            lichBonusSlotCount = builder.comment("巫妖玩家获得的额外槽位数量 [默认: 1，范围: 0-10]")
                    .comment("注意：实际槽位数还受限于总功能槽数上限")
                    .defineInRange("lichBonusSlotCount", 1, 0, 10);
            requireCurseCheck = builder.comment(
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                            " 七咒之戒检查配置",
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    .comment("是否启用七咒之戒资格检查 [默认: true]")
                    .comment("启用后，ICursed 物品需要佩戴七咒之戒才能放入/生效")
                    .comment("IEldritch 物品还需要七咒之戒佩戴时间 ≥ 99.5%")
                    .comment("关闭后可让所有物品无限制使用")
                    .define("requireCurseCheck", true);
            blessCompatBetrayalCost = builder.comment(
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                            " 救赎之戒兼容配置",
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                    .comment("救赎之戒（受祝福者）放行 requireEldritch 内容物时，每次事件触发消耗的破损值 [默认: 2]")
                    .comment("设为 0 表示放行但不消耗破损值")
                    .defineInRange("blessCompatBetrayalCost", 2, 0, 100);
            // Each entry must be a String containing a colon, the "namespace:path" shape of a
            // registry name. Any non-String entry, or a String without a colon, fails this
            // predicate and is treated as invalid by the spec. The default list holds a single
            // item id.
            flightProtectionBlacklist = builder.comment(
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                            " 飞行保护黑名单",
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                            "",
                            "当暗夜立方被卸下或所有飞行内容物被移除时，",
                            "如果玩家饰品槽中佩戴了此列表中的物品，则不清除飞行状态。",
                            "用于兼容那些「无法卸下」的飞行道具（如 goety_revelation:halo_of_the_end）。",
                            "",
                            "格式：\"modid:item_id\"，每行一个",
                            "示例：",
                            "  \"goety_revelation:halo_of_the_end\"",
                            "  \"some_mod:another_flight_item\"")
                    .defineList("flightProtectionBlacklist",
                            List.of("goety_revelation:halo_of_the_end"),
                            entry -> entry instanceof String s && s.contains(":"));
            enableMoonInvisibility = builder.comment(
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                            " 新月隐身效果",
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                            "",
                            "新月（moonPhase=4）时是否给予玩家隐身效果。",
                            "关闭后可避免新月期间装备频繁闪烁的视觉干扰。 [默认: true]")
                    .define("enableMoonInvisibility", true);
            // Range 0..1024, where 0 lifts the limit. Per the description, summons count across
            // every dimension while loaded, and a reloaded chunk counts its summons again.
            maxSummonedLivingsPerPlayer = builder.comment(
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                            " 召唤上限（防递归 / 防卡死）",
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                            "",
                            "暗夜立方内容物召唤的实体，每玩家跨维度已加载实体的最大数量（区块重载重新计入）；",
                            "超限时内容物直接放弃本次召唤（含经由 Goety 法术生成的投射物）。",
                            "生物 = 仆从 / 烈焰人形 / 监守者等；投射物 = 火球 / 冲击波 / 旋风等法术实体。",
                            "生物按实体、主投射物按顶层施法限制每 tick 次数；二级产物有独立硬上限。",
                            " [默认: 生物 16, 0=无限]")
                    .defineInRange("maxSummonedLivingsPerPlayer", 16, 0, 1024);
            maxSummonedProjectilesPerPlayer = builder.comment("暗夜立方主投射物数量上限（每玩家、所有维度已加载；二级产物独立计数） [默认: 24, 0=无限]")
                    .defineInRange("maxSummonedProjectilesPerPlayer", 24, 0, 4096);
            maxSummonsPerTickLiving = builder.comment("每 tick 每玩家可新生成的生物数量上限（防单 tick 递归爆发） [默认: 5, 0=不限制]")
                    .defineInRange("maxSummonsPerTickLiving", 5, 0, 64);
            // Minimum 16, so this cap cannot be turned off. The single value serves both as the
            // loaded count limit and as the per-tick limit for new secondary projectiles. At the
            // default of 192, a player can have at most 192 such entities loaded at once.
            maxSummonedSecondaryProjectilesPerPlayer = builder.comment("每玩家已加载二级投射物硬上限，同时限制每 tick 二级新增数；不占主投射物额度。默认192，不能禁用。")
                    .defineInRange("maxSummonedSecondaryProjectilesPerPlayer", 192, 16, 4096);
            maxSummonsPerTickProjectile = builder.comment("每 tick 每玩家顶层投射物施法次数上限（同次施法的三连发只计一次；二级产物独立限流） [默认: 6, 0=不限制]")
                    .defineInRange("maxSummonsPerTickProjectile", 6, 0, 128);
            // The predicate only checks that an entry is a String containing ';'. Splitting into
            // id, maxTimes and slotsPerSacrifice happens wherever the list is read. For example,
            // "goety:void_echo;1;1" allows one sacrifice that unlocks one slot. All five defaults
            // use 1;1, so they unlock five slots in total.
            sacrificeRecipes = builder.comment(
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                            " 献祭配方配置",
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                            "",
                            "献祭配方列表，格式：\"modid:item_id;maxTimes;slotsPerSacrifice\"",
                            "- modid:item_id: 物品注册名（必填）",
                            "- maxTimes: 最大献祭次数（0=无限次）",
                            "- slotsPerSacrifice: 每次献祭解锁的槽位数（至少1）",
                            "",
                            "示例：",
                            "  \"enigmaticaddons:void_tome;5;1\"  → 虚无之书，最多5次，每次1槽",
                            "  \"minecraft:nether_star;0;3\"      → 下界之星，无限次，每次3槽",
                            "  \"somemod:special_scroll;1;15\"    → 某mod的卷轴，1次全解锁")
                    .defineList("sacrificeRecipes",
                            List.of(
                                    "goety:void_echo;1;1",
                                    "goety:night_beacon;1;1",
                                    "goety:ominous_orb;1;1",
                                    "enigmaticlegacy:ichor_bottle;1;1",
                                    "enigmaticlegacy:forbidden_fruit;1;1"
                            ),
                            entry -> entry instanceof String s && s.contains(";"));
            // Closes "night_cube". Keys defined after this, in the next holder, no longer share
            // its path.
            builder.pop();
        }
    }

    // ==========================================================
    //  不洁卷轴
    // ==========================================================
    public static class UnholyScroll {
        public final ForgeConfigSpec.BooleanValue enableAutoMaxSpells;
        public final ForgeConfigSpec.IntValue maxSpells;
        public final ForgeConfigSpec.IntValue recentDefaultCount;
        public final ForgeConfigSpec.IntValue altPageSize;
        public final ForgeConfigSpec.DoubleValue luckBonusCoefficient;
        public final ForgeConfigSpec.DoubleValue luckBonusExponent;
        public final ForgeConfigSpec.BooleanValue enableFocusMenu;

        // 法术流派调和曲线参数
        public final ForgeConfigSpec.DoubleValue potencyCoefficient;
        /**
         * Divisor paired with potencyCoefficient in a saturating curve. A smaller divisor reaches
         * the 3-level ceiling earlier. The minimum of 1.0 keeps the divisor away from zero.
         */
        public final ForgeConfigSpec.DoubleValue potencyDivisor;
        public final ForgeConfigSpec.DoubleValue discountCoefficient;
        public final ForgeConfigSpec.DoubleValue discountDivisor;
        public final ForgeConfigSpec.DoubleValue soulDiscountCoefficient;
        public final ForgeConfigSpec.DoubleValue soulDiscountDivisor;
        public final ForgeConfigSpec.DoubleValue castTimeDiscountCoefficient;
        public final ForgeConfigSpec.DoubleValue castTimeDiscountDivisor;

        /**
         * Builds the "unholy_scroll" section. It holds the spell cap, tooltip paging, the
         * luck/magic bonus curve, and four coefficient/divisor pairs that set how spell potency
         * and discounts grow.
         */
        public UnholyScroll(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 不洁卷轴 ----").push("unholy_scroll");
            enableAutoMaxSpells = builder.comment("是否自动检测当前环境下全部法术数量作为卷轴上限（启用后忽略下方的 maxSpells） [默认: true]")
                    .define("enableAutoMaxSpells", true);
            // Used only when enableAutoMaxSpells is false. Range 1..10000, so the scroll's cap is
            // never zero.
            maxSpells = builder.comment("卷轴可记录的最大法术数量（当 enableAutoMaxSpells=false 时生效） [默认: 300]")
                    .defineInRange("maxSpells", 300, 1, 10000);
            recentDefaultCount = builder.comment("按住 Shift 时显示最近记录的条数 [默认: 5]")
                    .defineInRange("recentDefaultCount", 5, 1, 50);
            altPageSize = builder.comment("按 Alt 翻页查看法术总表时每页的条数 [默认: 12]")
                    .defineInRange("altPageSize", 12, 1, 100);
            enableFocusMenu = builder.comment("是否启用聚晶槽菜单（UI 上显示 Focus 按钮并允许打开） [默认: true]")
                    .define("enableFocusMenu", true);
            luckBonusCoefficient = builder.comment("幸运/魔法伤害最大增益系数 [默认: 1.4 = 140%]")
                    .defineInRange("luckBonusCoefficient", 1.4, 0.0, 100.0);
            // Worked example with the defaults, using bonus = coefficient ×
            // (collected/total)^exponent. Half the spells collected gives 1.4 × 0.5^1.3 ≈ 1.4 ×
            // 0.406 ≈ 0.57, that is +57%. All spells collected gives the full 1.4. The range
            // 0.1..3.0 keeps the curve from flattening out or becoming extremely steep.
            luckBonusExponent = builder.comment("幸运/魔法伤害增益曲线指数（<1 前期发力，=1 线性，>1 后期发力） [默认: 1.3]")
                    .comment("影响公式：增益 = 系数 * (已收集/总数)^指数")
                    .comment("推荐值：0.7(前期快) / 1.0(线性) / 1.3(后期快)")
                    .defineInRange("luckBonusExponent", 1.3, 0.1, 3.0);

            // 法术流派调和曲线参数
            potencyCoefficient = builder.comment("法术流派 Potency 增益公式系数（饱和曲线，上限3级） [默认: 3.0]")
                    .defineInRange("potencyCoefficient", 3.0, 0.0, 10.0);
            potencyDivisor = builder.comment("法术流派 Potency 增益公式分母（前期发力，调小至15） [默认: 15.0]")
                    .defineInRange("potencyDivisor", 15.0, 1.0, 10000.0);
            discountCoefficient = builder.comment("法术流派 Discount 增益公式系数（饱和曲线，上限50%折扣） [默认: 0.5]")
                    .defineInRange("discountCoefficient", 0.5, 0.0, 1.0);
            discountDivisor = builder.comment("法术流派 Discount 增益公式分母（前期发力，调小至20） [默认: 20.0]")
                    .defineInRange("discountDivisor", 20.0, 1.0, 10000.0);
            soulDiscountCoefficient = builder.comment("总灵魂消耗 Soul Discount 最大折扣上限（线性增长） [默认: 0.3]")
                    .defineInRange("soulDiscountCoefficient", 0.3, 0.0, 1.0);
            // Soul points needed per 1% discount. With the default 33333.33, one million soul
            // points gives 1,000,000 / 33333.33 ≈ 30%. That meets the 0.3 cap from
            // soulDiscountCoefficient, so further soul spending adds nothing.
            soulDiscountDivisor = builder.comment("总灵魂消耗 Soul Discount 每1%折扣需要的灵魂点数（线性） [默认: 33333.33，100万灵魂达30%上限]")
                    .defineInRange("soulDiscountDivisor", 33333.33, 1.0, 10000000.0);
            castTimeDiscountCoefficient = builder.comment("总施法时长 Cast Time Discount 最大折扣上限（线性增长） [默认: 0.2]")
                    .defineInRange("castTimeDiscountCoefficient", 0.2, 0.0, 1.0);
            // Ticks of casting needed per 1% discount. With the default 5000, 100,000 ticks gives
            // 20%, which equals the 0.2 cap of castTimeDiscountCoefficient. The minimum of 1.0
            // keeps the divisor nonzero.
            castTimeDiscountDivisor = builder.comment("总施法时长 Cast Time Discount 每1%折扣需要的tick数（线性） [默认: 5000.0，10万tick/5千秒达20%上限]")
                    .defineInRange("castTimeDiscountDivisor", 5000.0, 1.0, 10000000.0);
            builder.pop();
        }
    }

    // ==========================================================
    //  翡翠护符
    // ==========================================================
    public static class JadeAmulet {
        public final ForgeConfigSpec.DoubleValue magicDamageMultiplier;
        public final ForgeConfigSpec.DoubleValue lootChance;

        /**
         * Builds "jade_amulet" with two doubles. Its lootChance key shares its name with the one
         * in sculk_heart, which is allowed because the two sit in different sections.
         */
        public JadeAmulet(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 翡翠护符 ----").push("jade_amulet");
            magicDamageMultiplier = builder.comment("魔法伤害乘数加成 [默认: 0.15]")
                    .defineInRange("magicDamageMultiplier", 0.15, 0.0, 10.0);
            // A probability limited to 0.0..1.0. The default 0.05 means about one eligible chest
            // in twenty.
            lootChance = builder.comment("墓穴战利品箱中出现玉佩的概率（0.0~1.0） [默认: 0.05 = 5%]")
                    .defineInRange("lootChance", 0.05, 0.0, 1.0);
            builder.pop();
        }
    }

    // ==========================================================
    //  阴阳玉佩
    // ==========================================================
    public static class JadeAttunement {
        public final ForgeConfigSpec.DoubleValue luckDamagePercentPerPoint;
        public final ForgeConfigSpec.DoubleValue curseDamagePercentPerCurse;
        public final ForgeConfigSpec.DoubleValue confluentMultiplier;
        public final ForgeConfigSpec.DoubleValue attackDamageToServantRatio;
        public final ForgeConfigSpec.DoubleValue maxHealthToServantRatio;
        public final ForgeConfigSpec.IntValue syncIntervalTicks;

        /**
         * Builds "jade_attunement": per-point damage percentages for luck and curses, a blend
         * factor, and stat-transfer ratios to servants.
         */
        public JadeAttunement(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 阴阳玉佩 ----").push("jade_attunement");
            luckDamagePercentPerPoint = builder.comment("阳玉：每 1 点幸运值提供的仆从攻击伤害加成百分比 [默认: 4.0]")
                    .defineInRange("luckDamagePercentPerPoint", 4.0, 0.0, 100.0);
            curseDamagePercentPerCurse = builder.comment("阴玉：每 1 点诅咒数提供的仆从攻击伤害加成百分比 [默认: 4.0]")
                    .defineInRange("curseDamagePercentPerCurse", 4.0, 0.0, 100.0);
            // Scales the luck and curse bonuses when both are inherited at once. With the
            // defaults, 5 luck gives 5 × 4.0% = 20%, and halving by 0.5 leaves 10%.
            confluentMultiplier = builder.comment("阴阳玉：同时继承阴玉阳玉能力时的数值系数 [默认: 0.5 = 减半]")
                    .defineInRange("confluentMultiplier", 0.5, 0.0, 10.0);
            attackDamageToServantRatio = builder.comment("阴阳玉：饰品攻击伤害加成转化为仆从攻击伤害的继承比例 [默认: 1.0]")
                    .defineInRange("attackDamageToServantRatio", 1.0, 0.0, 100.0);
            maxHealthToServantRatio = builder.comment("阴阳玉：饰品最大生命值加成转化为仆从最大生命值的继承比例 [默认: 1.0]")
                    .defineInRange("maxHealthToServantRatio", 1.0, 0.0, 100.0);
            // Stat sync runs at most once per this many ticks. The minimum of 1 allows syncing
            // every tick, while the default of 20 is once per second.
            syncIntervalTicks = builder.comment("属性同步节流间隔（tick） [默认: 20]")
                    .defineInRange("syncIntervalTicks", 20, 1, 200);
            builder.pop();
        }
    }

    // ==========================================================
    //  幽匿之心
    // ==========================================================
    public static class SculkHeart {
        public final ForgeConfigSpec.DoubleValue sonicBoomBaseDamage;
        public final ForgeConfigSpec.DoubleValue sonicBoomPotencyPerLevel;
        public final ForgeConfigSpec.IntValue sonicBoomRange;
        public final ForgeConfigSpec.DoubleValue unarmedDamageBonus;
        public final ForgeConfigSpec.DoubleValue soulGainPercent;
        public final ForgeConfigSpec.IntValue sculkXpDivisor;
        public final ForgeConfigSpec.BooleanValue summonWardenOnDeath;
        public final ForgeConfigSpec.IntValue wardenDespawnTicks;
        /** 仆从死亡时召唤监守者的概率（0.0 ~ 1.0） */
        public final ForgeConfigSpec.DoubleValue summonWardenChance;
        /** 远古城市战利品箱中出现幽匿之心的概率（0.0 ~ 1.0） */
        public final ForgeConfigSpec.DoubleValue lootChance;

        /**
         * Builds "sculk_heart". The define order differs from the field order: summonWardenChance
         * and lootChance are defined before wardenDespawnTicks, so the file lists them in that
         * order.
         */
        public SculkHeart(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 幽匿之心 ----").push("sculk_heart");
            sonicBoomBaseDamage = builder.comment("音波基础伤害 [默认: 10.0]")
                    .defineInRange("sonicBoomBaseDamage", 10.0, 0.0, 100.0);
            sonicBoomPotencyPerLevel = builder.comment("每级 Potency 增加的基础伤害 [默认: 2.0]")
                    .defineInRange("sonicBoomPotencyPerLevel", 2.0, 0.0, 50.0);
            sonicBoomRange = builder.comment("音波射程（格） [默认: 15]")
                    .defineInRange("sonicBoomRange", 15, 1, 64);
            unarmedDamageBonus = builder.comment("空手伤害加成（固定值） [默认: 8.0]")
                    .defineInRange("unarmedDamageBonus", 8.0, 0.0, 50.0);
            soulGainPercent = builder.comment("每次击杀获得的最大灵魂能量百分比 [默认: 1.0]")
                    .defineInRange("soulGainPercent", 1.0, 0.0, 100.0);
            // Worked example: 20 experience with the default divisor 7 gives 20 / 7 = 2 after
            // flooring. 3 experience floors to 0, which the stated minimum lifts to 1. The range
            // starts at 1, so the division never uses zero.
            sculkXpDivisor = builder.comment("经验值转化为扩散量的除数，扩散量 = 经验 / 除数（向下取整，最少 1） [默认: 7]")
                    .defineInRange("sculkXpDivisor", 7, 1, 1000);
            summonWardenOnDeath = builder.comment("死后是否召唤监守者 [默认: true]")
                    .define("summonWardenOnDeath", true);
            // The chance applies per servant death. It is a separate key from summonWardenOnDeath,
            // which is a plain on/off switch.
            summonWardenChance = builder.comment("仆从死亡时召唤监守者的概率 [默认: 0.05]")
                    .defineInRange("summonWardenChance", 0.05, 0.0, 1.0);
            lootChance = builder.comment("远古城市战利品箱中出现幽匿之心的概率（0.0~1.0） [默认: 0.05 = 5%]")
                    .defineInRange("lootChance", 0.05, 0.0, 1.0);
            // Lifetime of a summoned warden, from 100 ticks (5 s) up to 72000 (1 h).
            wardenDespawnTicks = builder.comment("召唤的监守者消失时间（tick） [默认: 2400 = 120秒]")
                    .defineInRange("wardenDespawnTicks", 2400, 100, 72000);
            builder.pop();
        }
    }

    // ==========================================================
    //  红宝石戒指
    // ==========================================================
    public static class RubyRing {
        public final ForgeConfigSpec.DoubleValue magicInvulReduction;

        public RubyRing(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 红宝石戒指 ----").push("ruby_ring");
            // Amount removed from the invulnerability window on magic hits, within 0.0..100.0.
            magicInvulReduction = builder.comment("魔法攻击无敌帧削减量 [默认: 5.0]")
                    .defineInRange("magicInvulReduction", 5.0, 0.0, 100.0);
            builder.pop();
        }
    }

    // ==========================================================
    //  荒域之杖
    // ==========================================================
    public static class WildBiomeStaffConfig {
        public final ForgeConfigSpec.IntValue recordSoulCost;
        public final ForgeConfigSpec.IntValue convertSoulCost;

        /**
         * Builds "wild_biome_staff" with two soul costs. Both accept 0..10000, so either mode can
         * be made free.
         */
        public WildBiomeStaffConfig(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 荒域之杖 ----").push("wild_biome_staff");
            recordSoulCost = builder.comment("RECORD 模式消耗灵魂能量 [默认: 50]")
                    .defineInRange("recordSoulCost", 50, 0, 10000);
            convertSoulCost = builder.comment("CONVERT 模式消耗灵魂能量 [默认: 500]")
                    .defineInRange("convertSoulCost", 500, 0, 10000);
            builder.pop();
        }
    }

    // ==========================================================
    //  破势附魔
    // ==========================================================
    public static class BreakingStance {
        /**
         * Bonus added per counted enchantment level.
         */
        public final ForgeConfigSpec.DoubleValue bonusPerLevel;
        public final ForgeConfigSpec.IntValue maxPerItemLevel;

        public BreakingStance(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 破势 ----").push("breaking_stance");
            bonusPerLevel = builder.comment("每级附魔提供的仆从无敌帧削减加成 [默认: 0.5]")
                    .defineInRange("bonusPerLevel", 0.5, 0.0, 100.0);
            // Levels on one item are cut to this value before summing across items. With the
            // default 15, a 40-level item counts as 15, and two such items count as 30.
            maxPerItemLevel = builder.comment(
                            "单件装备计入的附魔等级上限（多件仍会累加）。",
                            "Goety 暗砧默认允许超过 getMaxLevel()（3）继续叠级，但成本随等级指数增长，",
                            "单件实际可达约 6~7。此处设 15 以兼容合法超限，同时挡住命令行/其它模组刷出的异常高等级。",
                            "",
                            "范围: 1 ~ 255  [默认: 15]")
                    .defineInRange("maxPerItemLevel", 15, 1, 255);
            builder.pop();
        }
    }

    // ==========================================================
    //  戍卫
    // ==========================================================
    public static class Bulwark {
        /** 戍卫减伤公式的渐近上限（达到累计等级 → ∞ 时趋近的最大减伤） */
        public final ForgeConfigSpec.DoubleValue bulwarkMaxReduction;
        /** 公式的“半级数”参数：达到渐近上限一半时所需的戍卫等级总和 */
        public final ForgeConfigSpec.DoubleValue bulwarkHalfLevel;

        /**
         * Builds "bulwark", which holds only the two parameters of the saturating reduction curve.
         */
        public Bulwark(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 戍卫 ----").push("bulwark");
            // Worked example with the defaults: reduction = 0.6 × level / (10 + level). 5 levels
            // give 3 / 15 = 0.20, and 3 levels give 1.8 / 13 ≈ 0.138. The cap of 0.95 keeps even
            // an unlimited level sum below full immunity.
            bulwarkMaxReduction = builder.comment(
                            "戍卫减伤公式的渐近上限。减伤比例 = maxReduction * level / (halfLevel + level)。",
                            "多件装备的等级会累加后再代入曲线；低等级段接近线性，高等级段被压平，",
                            "无论等级总和叠到多高都只会无限接近上限，不会触发 100%（仆从无敌）。",
                            "",
                            "示例 (maxReduction=0.6, halfLevel=10):",
                            "  3 级 ≈ 13.8%   5 级 = 20%    10 级 = 30%",
                            "  50 级 = 50%    200 级 ≈ 57.1%   ∞ 级 = 60%",
                            "",
                            "范围: 0.05 ~ 0.95  [默认: 0.6]")
                    .defineInRange("bulwarkMaxReduction", 0.6, 0.05, 0.95);
            // At a level sum equal to this value, the reduction is exactly half of maxReduction.
            // With 10, ten levels give 0.6 × 10 / 20 = 0.30. The minimum of 1.0 keeps the
            // denominator above zero even at level 0.
            bulwarkHalfLevel = builder.comment(
                            "达到渐近上限一半时所需的戍卫等级总和。",
                            "数值越大曲线越平缓（饱和越晚），数值越小越早进入饱和。",
                            "10.0 时低等级段与旧公式几乎一致（5 级仍为 20%）。",
                            "",
                            "范围: 1.0 ~ 1000.0  [默认: 10.0]")
                    .defineInRange("bulwarkHalfLevel", 10.0, 1.0, 1000.0);
            builder.pop();
        }
    }

    // ==========================================================
    //  咒术增幅
    // ==========================================================
    public static class WandPower {
        public final ForgeConfigSpec.DoubleValue magicDamageBonusPerLevel;
        public final ForgeConfigSpec.IntValue maxPerItemLevel;

        /**
         * Builds "wand_power". It reuses the key name maxPerItemLevel from breaking_stance, but
         * under its own section, so each enchantment has an independent cap.
         */
        public WandPower(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 咒术增幅 ----").push("wand_power");
            magicDamageBonusPerLevel = builder.comment("每级附魔提供的魔法伤害乘数加成 [默认: 0.05]")
                    .defineInRange("magicDamageBonusPerLevel", 0.05, 0.0, 10.0);
            // Per-item cap applied before summing, as in breaking_stance. One item at 15 levels
            // with the default 0.05 per level adds 0.75 to the magic damage multiplier.
            maxPerItemLevel = builder.comment(
                            "单件装备计入的附魔等级上限（多件仍会累加）。",
                            "Goety 暗砧默认允许超过 getMaxLevel()（3）继续叠级，但成本随等级指数增长，",
                            "单件实际可达约 6~7。此处设 15 以兼容合法超限，同时挡住命令行/其它模组刷出的异常高等级。",
                            "",
                            "范围: 1 ~ 255  [默认: 15]")
                    .defineInRange("maxPerItemLevel", 15, 1, 255);
            builder.pop();
        }
    }

    // ==========================================================
    //  无敌帧削减跳过条件
    // ==========================================================
    public static class InvulReduction {
        public final ForgeConfigSpec.BooleanValue skipWhenRealityPiercer;

        public InvulReduction(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 无敌帧削减跳过条件 ----").push("invul_reduction");
            // Boolean gate; the varargs form writes the enchantment condition and the mod
            // requirement as two comment lines.
            skipWhenRealityPiercer = builder.comment(
                            "当攻击者主手或副手武器携带 goety_revelation:reality_piercer 附魔时，是否跳过本模组的无敌帧削减（让该附魔自己处理穿透）",
                            "需要安装 goety_revelation 模组 [默认: true]")
                    .define("skipWhenRealityPiercer", true);
            builder.pop();
        }
    }

    // ==========================================================
    //  不祥水晶
    // ==========================================================
    public static class OminousCrystal {
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> attackDamageOptions;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> attackSpeedOptions;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> durabilityReductionOptions;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> magicDamageOptions;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> potencyOptions;

        /**
         * Builds "ominous_crystal". The long comment here describes the shared "operation:value"
         * format and is attached to the section, not to any single key. Each list is validated
         * entry by entry by its own predicate.
         */
        public OminousCrystal(ForgeConfigSpec.Builder builder) {
            builder.comment(
                    "---- 不祥水晶 ----",
                    "",
                    "攻击伤害加成可选值列表，格式：\"operation:value\"",
                    "  - operation=multiply → 百分比乘算（MULTIPLY_TOTAL）",
                    "  - operation=add → 固定值加算（ADDITION）",
                    "  - value 为 double 数值，百分比用小数表示（如 0.05 = 5%）",
                    "",
                    "示例：",
                    "  \"multiply:0.05\"  → +5%",
                    "  \"add:1.0\"        → +1",
                    "  \"multiply:0.15\"  → +15%"
            ).push("ominous_crystal");
            // Only the prefix is checked: "multiply:" or "add:". Whether the part after the colon
            // parses as a number is decided where the list is used, so "add:abc" passes this
            // validator.
            attackDamageOptions = builder.comment("攻击伤害加成可选值列表，随机从中选取一个")
                    .comment("默认：[\"multiply:0.05\", \"multiply:0.10\", \"add:1.0\", \"add:2.0\"]")
                    .defineList("attackDamageOptions",
                            List.of("multiply:0.05", "multiply:0.10", "add:1.0", "add:1.5"),
                            entry -> entry instanceof String s &&
                                    (s.startsWith("multiply:") || s.startsWith("add:")));
            // Uses the same prefix-only predicate as attackDamageOptions. Per its description, a
            // crystal gets either this bonus or the attack-damage one, not both.
            attackSpeedOptions = builder.comment("攻击速度加成可选值列表，格式同攻击伤害。与攻击伤害互斥，同一水晶二选一")
                    .comment("默认：[\"multiply:0.05\", \"multiply:0.10\", \"add:0.1\", \"add:0.2\"]")
                    .defineList("attackSpeedOptions",
                            List.of("multiply:0.05", "multiply:0.10", "add:0.1", "add:0.2"),
                            entry -> entry instanceof String s &&
                                    (s.startsWith("multiply:") || s.startsWith("add:")));
            // Each entry must parse as a double strictly between 0 and 1. So "0.15" passes, while
            // "1.0", "0" and "abc" fail.
            durabilityReductionOptions = builder.comment("耐久度削减百分比可选值列表（小数，如 0.05 = -5%），随机从中选取一个")
                    .comment("默认：[\"0.15\", \"0.20\", \"0.25\"]")
                    .defineList("durabilityReductionOptions",
                            List.of("0.15", "0.20", "0.25"),
                            entry -> {
                                // A NumberFormatException from an unparseable string is caught and
                                // turned into false. A bad entry is therefore rejected instead of
                                // throwing while the config is checked. Non-String entries also
                                // return false.
                                if (entry instanceof String s) {
                                    try { double v = Double.parseDouble(s); return v > 0.0 && v < 1.0; }
                                    catch (NumberFormatException e) { return false; }
                                }
                                return false;
                            });
            // The same open-interval check (0, 1) as durabilityReductionOptions applies here, so a
            // +100% option cannot be written.
            magicDamageOptions = builder.comment("法术伤害乘数加成可选值列表（double，如 0.25 = +25%），随机从中选取一个")
                    .comment("生效条件：武器实现 IWand 接口（法杖类武器）")
                    .comment("默认：[\"0.15\", \"0.10\", \"0.05\"]")
                    .defineList("magicDamageOptions",
                            List.of("0.15", "0.10", "0.05"),
                            entry -> {
                                if (entry instanceof String s) {
                                    try { double v = Double.parseDouble(s); return v > 0.0 && v < 1.0; }
                                    catch (NumberFormatException e) { return false; }
                                }
                                return false;
                            });
            // Only positivity is required, with no upper bound. "0.5" and "5.0" pass, while "0"
            // and "-1" fail.
            potencyOptions = builder.comment("强效（Potency）加成可选值列表（double，如 1.0 = +1 法术强度），随机从中选取一个")
                    .comment("与法术伤害互斥，同一水晶只能二选一。仅 IWand 武器生效")
                    .comment("默认：[\\\"0.5\\\", \\\"1.0\\\"]")
                    .defineList("potencyOptions",
                            List.of("0.5", "1.0"),
                            entry -> {
                                if (entry instanceof String s) {
                                    try { double v = Double.parseDouble(s); return v > 0.0; }
                                    catch (NumberFormatException e) { return false; }
                                }
                                return false;
                            });
            builder.pop();
        }
    }

    // ==========================================================
    //  亡灵提灯
    // ==========================================================
    public static class NeroticLantern {
        public final ForgeConfigSpec.BooleanValue enablePassive;
        public final ForgeConfigSpec.IntValue healAmount;
        // 灵魂缓冲器
        public final ForgeConfigSpec.IntValue bufferCapacity;
        /** 有 Arca 绑定时的缓冲容量比例（占最大灵魂能量的百分比） */
        public final ForgeConfigSpec.DoubleValue bufferCapacityRatio;
        public final ForgeConfigSpec.DoubleValue bufferThresholdHigh;
        public final ForgeConfigSpec.DoubleValue bufferThresholdLow;
        // 副手独立
        public final ForgeConfigSpec.BooleanValue enableAttackDamage;
        public final ForgeConfigSpec.BooleanValue enableWane;
        public final ForgeConfigSpec.DoubleValue soulMultiplier;

        /**
         * Builds "nerotic_lantern" with two sub-sections, "nerotic_lantern_buffer" and
         * "nerotic_lantern_offhand". Each sub-section is pushed and popped before the next, then
         * the outer section is popped, three pops in all.
         */
        public NeroticLantern(ForgeConfigSpec.Builder builder) {
            builder.comment(
                    "---- 亡灵提灯 ----",
                    "",
                    "快捷栏/副手持有亡灵提灯时：",
                    "  - 防晒保护（防止阳光下燃烧，固定 20 tick / 8 格半径）",
                    "  - 亡灵仆从定期回血（固定 5 秒间隔，回复量可配置）",
                    "  - 灵魂缓冲器（高阈值暂存，低阈值补充，容量可配置）",
                    "  - 穿戴 Necro Crown/Cape 的玩家免疫日光 Weakness/Hunger",
                    "",
                    "副手专属效果：",
                    "  - 攻击伤害 +25%（可开关，固定值）",
                    "  - 攻击附加 goety:wane 5 秒（可开关，固定时长）",
                    "  - 收获灵魂能量 ×2（可配置倍率）"
            ).push("nerotic_lantern");
            enablePassive = builder.comment("开启亡灵提灯被动效果（防晒/回血/灵魂缓冲） [默认: true]")
                    .define("enablePassive", true);
            // Counted in health points, where 1 is half a heart. The minimum of 1 means every heal
            // restores something.
            healAmount = builder.comment("每次治疗回血量（半颗心为单位，1=0.5❤） [默认: 2 = 1❤]")
                    .defineInRange("healAmount", 2, 1, 100);
            // Opens a nested section, so the buffer keys end up under
            // nerotic_lantern.nerotic_lantern_buffer.
            builder.push("nerotic_lantern_buffer");
            // Fallback capacity used when no Arca is bound, within 100..1000000.
            bufferCapacity = builder.comment(
                            "无 Arca 绑定时的固定缓冲容量上限（兜底值）",
                            "当玩家绑定了 Arca 方块时，实际容量 = maxSE × bufferCapacityRatio",
                            "[默认: 10000]")
                    .defineInRange("bufferCapacity", 10000, 100, 1000000);
            // Example: with 40000 maximum soul energy and the default 0.25, one lantern holds
            // 10000. A ratio of 0.0 is allowed and gives zero capacity when bound.
            bufferCapacityRatio = builder.comment(
                            "有 Arca 绑定时的缓冲容量比例（占最大灵魂能量的百分比）",
                            "实际单盏提灯容量 = maxSE × 此值",
                            "例如 0.25 = 最大灵魂能量的 25%",
                            "[默认: 0.25]")
                    .defineInRange("bufferCapacityRatio", 0.25, 0.0, 1.0);
            // Both thresholds are fractions of the player's soul energy. Above 0.6, incoming soul
            // is diverted into the lantern; below 0.4, the lantern refills the player. Between the
            // two, neither transfer runs.
            bufferThresholdHigh = builder.comment("缓冲器高阈值（比例 0.0~1.0），超过此值时新增灵魂存入提灯 [默认: 0.6]")
                    .defineInRange("bufferThresholdHigh", 0.6, 0.0, 1.0);
            bufferThresholdLow = builder.comment("缓冲器低阈值（比例 0.0~1.0），低于此值时从提灯提取灵魂补充 [默认: 0.4]")
                    .defineInRange("bufferThresholdLow", 0.4, 0.0, 1.0);
            // Leaves the buffer sub-section before the offhand one is pushed. Otherwise the
            // offhand keys would nest two levels deep.
            builder.pop();
            builder.push("nerotic_lantern_offhand");
            enableAttackDamage = builder.comment("启用副手攻击伤害 +25% [默认: true]")
                    .define("enableAttackDamage", true);
            enableWane = builder.comment("启用副手攻击附加 goety:wane 5 秒 [默认: true]")
                    .define("enableWane", true);
            // The minimum of 1.0 means holding the lantern in the offhand never reduces soul gain.
            soulMultiplier = builder.comment("副手时灵魂能量收获倍率 [默认: 2.0 = ×2]")
                    .defineInRange("soulMultiplier", 2.0, 1.0, 100.0);
            builder.pop();
            // Second pop, closing the outer "nerotic_lantern" section itself.
            builder.pop();
        }
    }

    // ==========================================================
    //  疾风羽扇
    // ==========================================================
    public static class GaleFan {
        // 施法参数
        public final ForgeConfigSpec.IntValue cyclonePotency;
        public final ForgeConfigSpec.IntValue cycloneDuration;
        public final ForgeConfigSpec.DoubleValue cycloneRadius;
        public final ForgeConfigSpec.DoubleValue cycloneVelocity;
        public final ForgeConfigSpec.DoubleValue riseVelocity;
        public final ForgeConfigSpec.IntValue cooldownTicks;

        /**
         * Builds "gale_plume_fan". The cyclone values are bonuses stacked on the spell's own base
         * values, per the descriptions, for example 600 + 300 = 900 ticks of duration.
         */
        public GaleFan(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 疾风羽扇 ----").push("gale_plume_fan");
            cyclonePotency = builder.comment("龙卷风 Potency 增益（基础为 0） [默认: 4]")
                    .defineInRange("cyclonePotency", 4, 0, 100);
            cycloneDuration = builder.comment("龙卷风 Duration 增益（tick，基础 600） [默认: 300]")
                    .defineInRange("cycloneDuration", 300, 0, 72000);
            cycloneRadius = builder.comment("龙卷风 Radius 增益（基础 1.0） [默认: 0.8]")
                    .defineInRange("cycloneRadius", 0.8, 0.0, 10.0);
            cycloneVelocity = builder.comment("龙卷风 Velocity 增益（弹射物速度） [默认: 2.5]")
                    .defineInRange("cycloneVelocity", 2.5, 0.0, 20.0);
            // Vertical launch speed applied when casting in mid-air, within 0.0..10.0.
            riseVelocity = builder.comment("悬空施法时的上升初速度 Y 分量 [默认: 2.2]")
                    .defineInRange("riseVelocity", 2.2, 0.0, 10.0);
            cooldownTicks = builder.comment("施法冷却时间（tick，20 tick = 1 秒） [默认: 100 = 5 秒]")
                    .defineInRange("cooldownTicks", 100, 0, 72000);
            builder.pop();
        }
    }

    // ==========================================================
    //  烈风重锤
    // ==========================================================
    public static class GaleMace {
        // 重锤冲击 Smash 攻击参数
        /** Smash 攻击触发的最低摔落距离（格） */
        public final ForgeConfigSpec.DoubleValue smashThreshold;
        /** Smash 攻击每格摔落距离增加的额外伤害 */
        public final ForgeConfigSpec.DoubleValue smashDamagePerBlock;
        /** AoE 牵引基础半径（格） */
        public final ForgeConfigSpec.DoubleValue aoeRadiusBase;
        /** AoE 牵引每格摔落距离的半径增长 */
        public final ForgeConfigSpec.DoubleValue aoeRadiusPerBlock;
        /** AoE 牵引半径上限（格） */
        public final ForgeConfigSpec.DoubleValue aoeRadiusMax;
        /** AoE 牵引基础力度 */
        public final ForgeConfigSpec.DoubleValue aoeKnockbackBase;
        /** AoE 牵引每格摔落距离的力度增长 */
        public final ForgeConfigSpec.DoubleValue aoeKnockbackPerBlock;
        /** Smash 命中后玩家向上弹起速度的系数（× sqrt(2*fallDist)），基础值 */
        public final ForgeConfigSpec.DoubleValue bounceFactor;
        // 附魔加成参数
        /** 强效（Potency）对数缩放系数：每级加值 = logScale * log(level+1) */
        public final ForgeConfigSpec.DoubleValue potencyLogScale;
        /** 范围（Radius）每级 AoE 半径加成（格） */
        public final ForgeConfigSpec.DoubleValue radiusBonusPerLevel;
        /** 持久（Duration）每级弹跳速度加成（固定加值，约 0.5~1 格额外高度/级） */
        public final ForgeConfigSpec.DoubleValue durationBouncePerLevel;

        /**
         * Builds "gale_mace": smash threshold and damage, an area pull whose radius and force grow
         * with fall distance, the bounce factor, and per-level enchantment bonuses.
         */
        public GaleMace(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 烈风重锤 ----").push("gale_mace");
            smashThreshold = builder.comment("触发 Smash 攻击的最低摔落距离（格） [默认: 1.5]")
                    .defineInRange("smashThreshold", 1.5, 0.5, 10.0);
            smashDamagePerBlock = builder.comment("Smash 攻击每格摔落距离的额外伤害 [默认: 3.0]")
                    .defineInRange("smashDamagePerBlock", 3.0, 0.0, 50.0);
            aoeRadiusBase = builder.comment("AoE 牵引基础半径（格） [默认: 4.0]")
                    .defineInRange("aoeRadiusBase", 4.0, 0.0, 16.0);
            aoeRadiusPerBlock = builder.comment("AoE 牵引每格摔落距离的半径增长 [默认: 1.0]")
                    .defineInRange("aoeRadiusPerBlock", 1.0, 0.0, 10.0);
            // Ceiling on the pull radius. With the defaults, radius = 4.0 + 1.0 per block of fall,
            // so a 4-block fall already reaches the 8.0 cap.
            aoeRadiusMax = builder.comment("AoE 牵引半径上限（格） [默认: 8.0]")
                    .defineInRange("aoeRadiusMax", 8.0, 0.0, 32.0);
            aoeKnockbackBase = builder.comment("AoE 牵引基础力度 [默认: 0.45]")
                    .defineInRange("aoeKnockbackBase", 0.45, 0.0, 5.0);
            aoeKnockbackPerBlock = builder.comment("AoE 牵引每格摔落距离的力度增长 [默认: 0.08]")
                    .defineInRange("aoeKnockbackPerBlock", 0.08, 0.0, 5.0);
            // Worked example: an 8-block fall gives sqrt(2 × 8) = 4, and 4 × 0.25 = 1.0 upward
            // speed. A factor of 0 turns the bounce off.
            bounceFactor = builder.comment("Smash 命中后玩家向上弹起速度系数（× sqrt(2×fallDist)） [默认: 0.25]")
                    .defineInRange("bounceFactor", 0.25, 0.0, 3.0);
            // The per-level bonus grows with log(level + 1), so each extra level adds less than
            // the one before it.
            potencyLogScale = builder.comment("强效(Potency)对数缩放系数：每级加值 = logScale × log(level+1) [默认: 1.5]")
                    .defineInRange("potencyLogScale", 1.5, 0.0, 10.0);
            radiusBonusPerLevel = builder.comment("范围(Radius)每级 AoE 半径加成（格） [默认: 0.75]")
                    .defineInRange("radiusBonusPerLevel", 0.75, 0.0, 10.0);
            durationBouncePerLevel = builder.comment("持久(Duration)每级弹跳速度加成（固定加值，约 0.5~1 格额外高度/级） [默认: 0.06]")
                    .defineInRange("durationBouncePerLevel", 0.06, 0.0, 5.0);
            builder.pop();
        }
    }

    // ==========================================================
    //  烈风弹
    // ==========================================================
    public static class GaleCharge {
        // 弹射物
        public final ForgeConfigSpec.DoubleValue speed;
        public final ForgeConfigSpec.DoubleValue pullRadius;
        public final ForgeConfigSpec.DoubleValue pullStrength;
        public final ForgeConfigSpec.DoubleValue blastRadius;
        public final ForgeConfigSpec.DoubleValue blastStrength;
        public final ForgeConfigSpec.DoubleValue selfPushY;
        // 投掷逻辑
        public final ForgeConfigSpec.IntValue cooldownTicks;
        public final ForgeConfigSpec.IntValue maxLifetime;

        /**
         * Builds "gale_charge": flight speed, pull and blast radii and strengths, self-push, throw
         * cooldown and lifetime.
         */
        public GaleCharge(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 烈风弹 ----").push("gale_charge");
            speed = builder.comment("弹射物飞行速度 [默认: 1.5]")
                    .defineInRange("speed", 1.5, 0.1, 5.0);
            pullRadius = builder.comment("左键吸引聚怪半径（格） [默认: 5.0]")
                    .defineInRange("pullRadius", 5.0, 1.0, 32.0);
            pullStrength = builder.comment("左键吸引力度 [默认: 0.8]")
                    .defineInRange("pullStrength", 0.8, 0.1, 5.0);
            blastRadius = builder.comment("右键风爆击退半径（格） [默认: 6.0]")
                    .defineInRange("blastRadius", 6.0, 1.0, 32.0);
            blastStrength = builder.comment("右键击退力度 [默认: 1.5]")
                    .defineInRange("blastStrength", 1.5, 0.1, 10.0);
            selfPushY = builder.comment("右键风爆对投掷者自身的额外上推速度 [默认: 1.2]")
                    .defineInRange("selfPushY", 1.2, 0.0, 3.0);
            cooldownTicks = builder.comment("投掷冷却时间（tick，20 tick = 1 秒） [默认: 20 = 1 秒]")
                    .defineInRange("cooldownTicks", 20, 0, 72000);
            // Range 10..200, from half a second to ten seconds. A projectile that hits nothing is
            // gone by then.
            maxLifetime = builder.comment("弹射物最大存活时间（tick，超时自动消失） [默认: 40 = 2 秒]")
                    .defineInRange("maxLifetime", 40, 10, 200);
            builder.pop();
        }
    }

    // ==========================================================
    //  世界之枢轴（地系二级法杖）逐聚晶增强
    // ==========================================================
    public static class AxisMundi {
        public final ForgeConfigSpec.BooleanValue enableEnhance;
        // ---- 召唤类 ----
        public final ForgeConfigSpec.BooleanValue ministrousFixedSquad;
        // ---- 锤击类 ----
        public final ForgeConfigSpec.BooleanValue earthFistTriplePunch;
        public final ForgeConfigSpec.BooleanValue earthFistBreakBlocks;
        public final ForgeConfigSpec.BooleanValue quakingTwinTremor;
        public final ForgeConfigSpec.BooleanValue smackStoneShatter;
        /** 命中后目标无敌帧的倍率（0.5 = 减半） */
        public final ForgeConfigSpec.DoubleValue smackStoneInvulMultiplier;
        // ---- 地雷类 ----
        public final ForgeConfigSpec.BooleanValue scatterRingMines;
        public final ForgeConfigSpec.DoubleValue scatterMotherDamageMultiplier;
        public final ForgeConfigSpec.DoubleValue scatterChildDamageMultiplier;
        public final ForgeConfigSpec.DoubleValue scatterMotherRadius;
        public final ForgeConfigSpec.DoubleValue scatterChildRadius;
        /** 感应半径（格）；一级为 0.6，仍叠加聚晶 Radius 附魔 */
        public final ForgeConfigSpec.DoubleValue scatterSensitiveRadius;
        // ---- 导弹炮台 ----
        public final ForgeConfigSpec.BooleanValue eruptionVolcanoArray;
        // ---- 屏障 ----
        public final ForgeConfigSpec.BooleanValue barricadePivotFort;
        // ---- 碎地 ----
        public final ForgeConfigSpec.BooleanValue pulverizeDeepChain;
        /** 潜行仅主目标 1 格的灵魂消耗（非潜行仍按原版 16） */
        public final ForgeConfigSpec.IntValue pulverizeSneakSoulCost;
        // ---- 钻探 ----
        public final ForgeConfigSpec.BooleanValue burrowingMinerFocus;
        /** 单次施法最多推进的隧道层数（每层 3×3 一次性结算） */
        public final ForgeConfigSpec.IntValue burrowingBaseTunnelDepth;
        public final ForgeConfigSpec.IntValue burrowingMaxTunnelDepth;
        /** 矿脉连锁：单次结算破坏的矿石数（含主目标，一批即结束） */
        public final ForgeConfigSpec.IntValue burrowingVeinBatchSize;
        /** 矿脉连锁：从主目标起算的最大搜索距离 */
        public final ForgeConfigSpec.IntValue burrowingVeinMaxDistance;
        // ---- 腐蚀光束 ----
        public final ForgeConfigSpec.BooleanValue corruptionBeam;
        /** 服务端光束命中宽度倍率，同时作用于光束的视觉粗度 */
        public final ForgeConfigSpec.DoubleValue corruptionBeamWidthMultiplier;
        /** 魂耗折扣（0.25 = 只花原耗 25%，即降低 75%） */
        public final ForgeConfigSpec.DoubleValue corruptionSoulCostMultiplier;
        /** 每次命中判定的伤害倍率（1.0 = 与原版一致） */
        public final ForgeConfigSpec.DoubleValue corruptionDamageMultiplier;
        // ---- 流星 ----
        public final ForgeConfigSpec.BooleanValue thunderstormMeteor;
        public final ForgeConfigSpec.BooleanValue stellarMeteor;
        public final ForgeConfigSpec.BooleanValue meteorShowerAmethyst;
        /** 流星雨中紫水晶导弹的出现概率（其余为能裂开的紫水晶母弹） */
        public final ForgeConfigSpec.DoubleValue amethystShowerMissileChance;
        /** 雷暴/星辰/流星雨三个法术的伤害倍率（一级法杖加强档为基准，再乘本值） */
        public final ForgeConfigSpec.DoubleValue tier2DamageMultiplier;

        /**
         * Builds "axis_mundi" with a master switch and one sub-section per spell, for example
         * axis_mundi.scatter.motherRadius. Each sub-section is pushed and popped in turn, and the
         * final pop closes the parent. The short keys inside, such as "beam", are only unique
         * within their own sub-section.
         */
        public AxisMundi(ForgeConfigSpec.Builder builder) {
            builder.comment(
                    "---- 世界之枢轴（地系二级法杖）逐聚晶增强 ----",
                    "",
                    "总开关与各项开关均默认开启；关闭某项即完全恢复原版行为。",
                    "各法术段下只保留数量、作用面积、伤害、无敌帧等直接影响战斗的数值；",
                    "音效、寿命、速度、弹道与生成高度等表现项已固化为代码常量。"
            ).push("axis_mundi");
            // Master switch for every per-focus enhancement below; each spell also has its own
            // toggle inside its sub-section.
            enableEnhance = builder.comment("总开关 [默认: true]").define("enableEnhance", true);
            builder.push("ministrous");
            ministrousFixedSquad = builder.comment("分三批召唤 10 只小兽 [默认: true]")
                    .define("fixedSquad", true);
            builder.pop();
            builder.push("earth_fist");
            earthFistTriplePunch = builder.comment("投掷引力内核并聚合地爆天星 [默认: true]")
                    .define("triplePunch", true);
            // The only toggle here that defaults to false, so blocks stay in place unless this is
            // turned on.
            earthFistBreakBlocks = builder.comment("真实移除并吸附可破坏方块；关闭时仅作视觉采样 [默认: false]")
                    .define("breakBlocks", false);
            builder.pop();
            builder.push("quaking");
            quakingTwinTremor = builder.comment("两道椭圆环波后留下持续地裂 [默认: true]")
                    .define("twinTremor", true);
            builder.pop();
            builder.push("smack_stone");
            smackStoneShatter = builder.comment("三发霰弹进行两级三向分裂 [默认: true]")
                    .define("shatter", true);
            // Limited to 0.0..1.0, so this can only shorten invulnerability. With 0.5, a 20-tick
            // window becomes 10.
            smackStoneInvulMultiplier = builder.comment("命中后目标无敌帧的倍率（0.5 = 减半） [默认: 0.5]")
                    .defineInRange("invulMultiplier", 0.5, 0.0, 1.0);
            builder.pop();
            builder.push("scatter");
            scatterRingMines = builder.comment("地雷变为紫水晶母弹（触发时大范围爆炸并散开 8 枚紫水晶子弹） [默认: true]")
                    .define("ringMines", true);
            scatterMotherDamageMultiplier = builder.comment("母弹爆炸伤害倍率（基准为一级地雷基础伤害） [默认: 1.5]")
                    .defineInRange("motherDamageMultiplier", 1.5, 0.0, 10.0);
            // Relative to the mother explosion, not the base mine. With defaults, base damage 10
            // gives a 15 explosion (×1.5) and 7.5 per child (×0.5).
            scatterChildDamageMultiplier = builder.comment("紫水晶子弹伤害倍率（相对母弹爆炸伤害） [默认: 0.5]")
                    .defineInRange("childDamageMultiplier", 0.5, 0.0, 10.0);
            scatterMotherRadius = builder.comment("母弹爆炸的 AOE 半径（格） [默认: 3.0]")
                    .defineInRange("motherRadius", 3.0, 0.0, 16.0);
            scatterChildRadius = builder.comment("紫水晶子弹的小 AOE 半径（格） [默认: 1.5]")
                    .defineInRange("childRadius", 1.5, 0.0, 16.0);
            // Replaces the tier-one sensing radius of 0.6. The focus Radius enchantment is still
            // added on top.
            scatterSensitiveRadius = builder.comment("母弹的感应半径（格；一级为 0.6，仍叠加聚晶 Radius 附魔） [默认: 1.2]")
                    .defineInRange("sensitiveRadius", 1.2, 0.0, 8.0);
            builder.pop();
            builder.push("eruption");
            eruptionVolcanoArray = builder.comment("召唤中长时间保留的导弹炮台 [默认: true]")
                    .define("volcanoArray", true);
            builder.pop();
            builder.push("barricade");
            barricadePivotFort = builder.comment("黑曜石巨柱圆弧；潜行分散图腾炸弹 [默认: true]")
                    .define("pivotFort", true);
            builder.pop();
            builder.push("pulverize");
            pulverizeDeepChain = builder.comment("3×3×3 同配方连锁（潜行仅主目标 1 格，魂耗见 sneakSoulCost） [默认: true]")
                    .define("deepChain", true);
            // Only sneaking single-block casts use this cost, within 0..64. A value of 0 makes
            // them free.
            pulverizeSneakSoulCost = builder.comment("潜行单格的灵魂消耗（非潜行仍按原版 16 魂结算） [默认: 2]")
                    .defineInRange("sneakSoulCost", 2, 0, 64);
            builder.pop();
            builder.push("burrowing");
            burrowingMinerFocus = builder.comment("3×3 截面隧道钻探 + 同类矿石连锁采掘（潜行仍为单格精确挖掘） [默认: true]")
                    .define("minerFocus", true);
            burrowingBaseTunnelDepth = builder.comment("单次施法最多推进的隧道层数（每层 3×3 一次性结算） [默认: 12]")
                    .defineInRange("baseTunnelDepth", 12, 1, 64);
            // Example: base 12 plus 25 excess Range gives 37, which is capped to 32. A base above
            // the cap is cut to the cap as well.
            burrowingMaxTunnelDepth = builder.comment("隧道层数硬上限；实际 = min(基础层数 + Range 超出部分, 本值) [默认: 32]")
                    .defineInRange("maxTunnelDepth", 32, 1, 64);
            burrowingVeinBatchSize = builder.comment("矿脉连锁：单次结算破坏的矿石数（含主目标，一批即结束） [默认: 9]")
                    .defineInRange("veinBatchSize", 9, 1, 64);
            // Its upper bound is 32, the same as the default, so the search distance can only be
            // lowered here.
            burrowingVeinMaxDistance = builder.comment("矿脉连锁：从主目标起算的最大搜索距离硬上限（切比雪夫，实际取 min(Range, 本值)） [默认: 32]")
                    .defineInRange("veinMaxDistance", 32, 1, 32);
            builder.pop();
            builder.push("corruption");
            corruptionBeam = builder.comment("命中判定宽度与魂耗增强 [默认: true]")
                    .define("beam", true);
            corruptionBeamWidthMultiplier = builder.comment("服务端光束命中宽度倍率，同时作用于光束的视觉粗度 [默认: 3.0]")
                    .defineInRange("beamWidthMultiplier", 3.0, 1.0, 8.0);
            // A multiplier on the spell's soul cost. With 0.25, a 40-soul cast costs 10. A value
            // of 0.0 makes it free.
            corruptionSoulCostMultiplier = builder.comment("该法术魂耗的折扣倍率（0.25 = 只花原耗 25%，即降低 75%） [默认: 0.25]")
                    .defineInRange("soulCostMultiplier", 0.25, 0.0, 1.0);
            corruptionDamageMultiplier = builder.comment("光束每次判定的伤害倍率（1.0 = 与 Goety 原版一致，留作后续增强用） [默认: 1.0]")
                    .defineInRange("damageMultiplier", 1.0, 0.0, 10.0);
            builder.pop();
            builder.push("meteor");
            thunderstormMeteor = builder.comment("雷暴：把竖直落雷替换为从天极速坠落的流星（落点白圈保留） [默认: true]")
                    .define("thunderstorm", true);
            stellarMeteor = builder.comment("星辰：把本体特效替换为流星系列 [默认: true]")
                    .define("stellar", true);
            meteorShowerAmethyst = builder.comment("流星雨：把火流星替换为紫水晶母弹/紫水晶导弹 [默认: true]")
                    .define("showerAmethyst", true);
            // Each shower projectile is a missile with this probability, otherwise a splitting
            // mother shell. With 0.25, about one in four is a missile.
            amethystShowerMissileChance = builder.comment("流星雨：紫水晶导弹的出现概率（其余为能裂开的紫水晶母弹） [默认: 0.25]")
                    .defineInRange("showerMissileChance", 0.25, 0.0, 1.0);
            // Range 0.5..4.0, applied on top of the boosted tier-one damage. A 20-damage meteor
            // becomes 25 at 1.25.
            tier2DamageMultiplier = builder.comment("雷暴/星辰/流星雨：枢轴档的伤害倍率（以一级法杖加强档为基准再乘） [默认: 1.25]")
                    .defineInRange("tier2DamageMultiplier", 1.25, 0.5, 4.0);
            builder.pop();
            // Second pop after the meteor sub-section, closing "axis_mundi" itself.
            builder.pop();
        }
    }

    /**
     * 世界之枢轴法杖本体属性，持有法杖时生效。
     */
    public static class AxisMundiStaff {
        /** 主手近战攻击力（1.0 = 空手基准） */
        public final ForgeConfigSpec.DoubleValue meleeDamage;
        /** 附加的地系法术强效点数（加法计入全部地卜法术） */
        public final ForgeConfigSpec.DoubleValue geomancyPotencyBonus;
        /** 法术伤害倍率加成（0.25 = +25%） */
        public final ForgeConfigSpec.DoubleValue magicDamageMultiplier;
        /** 聚晶冷却速度加成（0.5 = 冷却时长 ÷1.5，约 -33%） */
        public final ForgeConfigSpec.DoubleValue focusCooldownSpeed;
        /** 法杖等级显示（RevelationFix 的 Lv.N tooltip） */
        public final ForgeConfigSpec.IntValue staffLevel;

        /**
         * Builds "axis_mundi_staff", a separate section from "axis_mundi" holding the staff's own
         * attributes.
         */
        public AxisMundiStaff(ForgeConfigSpec.Builder builder) {
            builder.comment(
                    "---- 世界之枢轴法杖本体属性 ----",
                    "",
                    "持有法杖时生效，与 [axis_mundi] 的逐聚晶增强互不影响。"
            ).push("axis_mundi_staff");
            meleeDamage = builder.comment("主手近战攻击力（1.0 = 空手基准） [默认: 8.0]")
                    .defineInRange("meleeDamage", 8.0, 1.0, 64.0);
            geomancyPotencyBonus = builder.comment("附加的地系法术强效点数（加法计入全部地卜法术） [默认: 2.0]")
                    .defineInRange("geomancyPotencyBonus", 2.0, 0.0, 32.0);
            magicDamageMultiplier = builder.comment("法术伤害倍率加成（0.25 = +25%） [默认: 0.25]")
                    .defineInRange("magicDamageMultiplier", 0.25, 0.0, 10.0);
            // Example: 0.5 divides cooldowns by 1 + 0.5 = 1.5, so 30 s becomes 20 s. At the
            // maximum of 10.0 they are divided by 11.
            focusCooldownSpeed = builder.comment("聚晶冷却速度加成（0.5 = 冷却时长 ÷1.5，约 -33%） [默认: 0.5]")
                    .defineInRange("focusCooldownSpeed", 0.5, 0.0, 10.0);
            // A display value from 1 to 10; it sets only the level shown in the tooltip.
            staffLevel = builder.comment("法杖等级显示（RevelationFix 的 Lv.N tooltip） [默认: 2]")
                    .defineInRange("staffLevel", 2, 1, 10);
            builder.pop();
        }
    }
}
