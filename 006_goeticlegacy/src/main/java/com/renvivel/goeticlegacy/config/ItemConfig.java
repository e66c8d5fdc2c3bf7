/*
 * Declares the item part of a Forge config spec as a set of static nested classes, one per item or
 * enchantment. Each constructor takes the shared ForgeConfigSpec.Builder, opens a named section
 * with push, registers typed value handles with a default plus a numeric range or a list element
 * validator, and closes the section with pop. The handles are public final fields, so gameplay
 * code reads live values through them after the built spec is loaded. All classes write into the
 * same builder, so each constructor must leave the section depth as it found it, or the sections
 * built after it would nest inside its own. Text passed to comment() becomes the note written
 * above the following key in the generated config file.
 */
package com.renvivel.goeticlegacy.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 物品系统配置，按物品分组定义各项可调参数。
 */
public class ItemConfig {

    // ==================== 不洁卷轴 ====================

    public static class UnholyScroll {
        /**
         * When true, the option text says the scroll capacity comes from the number of spells
         * found at runtime and maxSpells below is ignored; the two settings are read together, so
         * a change to one needs a check of how the other is consulted.
         */
        public final ForgeConfigSpec.BooleanValue enableAutoMaxSpells;
        /**
         * Only applies when enableAutoMaxSpells is false; the range 1 to 10000 keeps the capacity
         * positive, so a capacity of zero can't come from this key.
         */
        public final ForgeConfigSpec.IntValue maxSpells;
        /**
         * Count of recent entries shown while Shift is held; the lower bound of 1 means the list
         * is never configured to be empty.
         */
        public final ForgeConfigSpec.IntValue recentDefaultCount;
        /**
         * Page size for the Alt-paged full list; with the default 12 and a 300-spell cap, the list
         * takes 25 pages.
         */
        public final ForgeConfigSpec.IntValue altPageSize;
        /**
         * Upper bound of the luck/magic damage gain; the option text gives the gain as coefficient
         * * (collected/total)^exponent, so at 1.4 a full collection gives +140%.
         */
        public final ForgeConfigSpec.DoubleValue luckBonusCoefficient;
        /**
         * Shapes the gain curve; at the defaults (1.4, 1.3), collecting half the spells gives 1.4
         * * 0.5^1.3 ≈ 1.4 * 0.406 ≈ 0.57, about +57%, while exponent 1.0 would give exactly +70%.
         */
        public final ForgeConfigSpec.DoubleValue luckBonusExponent;
        /**
         * Range 1 to 10000 keeps this divisor non-zero wherever it is read.
         */
        public final ForgeConfigSpec.DoubleValue luckBonusDivisor;
        /**
         * Toggles the Focus button and menu on the scroll UI, per the option text.
         */
        public final ForgeConfigSpec.BooleanValue enableFocusMenu;

        // 魔法流派属性加成
        public final ForgeConfigSpec.DoubleValue potencyCoefficient;      // Potency 上限系数，默认 3.0
        /**
         * Per the option text, Potency follows a saturating curve whose ceiling is
         * potencyCoefficient levels; a smaller divisor makes the curve rise sooner.
         */
        public final ForgeConfigSpec.DoubleValue potencyDivisor;          // Potency 分母，默认 15.0
        public final ForgeConfigSpec.DoubleValue discountCoefficient;     // Discount 上限系数，默认 0.5
        /**
         * Counterpart of potencyDivisor for the Discount curve; the coefficient's 0 to 1 range
         * means the ceiling can be at most a full discount.
         */
        public final ForgeConfigSpec.DoubleValue discountDivisor;         // Discount 分母，默认 20.0

        // 新灵魂系统Soul Discount配置
        public final ForgeConfigSpec.DoubleValue soulDiscountCoefficient;  // 灵魂消耗抵消公式系数，默认 0.3
        /**
         * Soul points needed per 1% discount; with the defaults, 500,000 souls give 500000 /
         * 33333.33 ≈ 15%, and 1,000,000 reach the 30% ceiling set by soulDiscountCoefficient.
         */
        public final ForgeConfigSpec.DoubleValue soulDiscountDivisor;      // 灵魂消耗抵消公式分母，默认 33333.33

        // 施法时间Cast Time Discount配置  
        public final ForgeConfigSpec.DoubleValue castTimeDiscountCoefficient; // 施法时间抵消公式系数，默认 0.2
        /**
         * Ticks of total casting needed per 1% discount; 50,000 ticks give 10%, and 100,000 ticks
         * (5,000 s at 20 ticks per second) reach the 20% ceiling.
         */
        public final ForgeConfigSpec.DoubleValue castTimeDiscountDivisor;     // 施法时间抵消公式分母，默认 5000.0

        /**
         * Registers every scroll key inside the unholy_scroll section; all fields are final, so
         * each must be assigned exactly once here.
         */
        public UnholyScroll(ForgeConfigSpec.Builder builder) {
            // The comment before push labels the section itself, and every key defined until the
            // matching pop lives under unholy_scroll.
            builder.comment("---- 不洁卷轴 ----").push("unholy_scroll");
            // define() with a boolean default yields a BooleanValue; a file value that isn't a
            // boolean fails the spec's validation.
            enableAutoMaxSpells = builder
                    .comment("是否自动检测当前环境下全部法术数量作为卷轴上限（启用后忽略下方的 maxSpells） [默认: true]")
                    .define("enableAutoMaxSpells", true);
            // defineInRange fixes both the default and the allowed bounds; a stored value outside
            // 1 to 10000 fails the range check.
            maxSpells = builder
                    .comment("卷轴可记录的最大法术数量（当 enableAutoMaxSpells=false 时生效） [默认: 300]")
                    .defineInRange("maxSpells", 300, 1, 10000);
            // Bounds 1 to 50 cap how many recent entries a tooltip can list.
            recentDefaultCount = builder
                    .comment("按住 Shift 时显示最近记录的条数 [默认: 5]")
                    .defineInRange("recentDefaultCount", 5, 1, 50);
            // Bounds 1 to 100 keep the page size positive.
            altPageSize = builder
                    .comment("按 Alt 翻页查看法术总表时每页的条数 [默认: 12]")
                    .defineInRange("altPageSize", 12, 1, 100);
            // Defaults to enabled, so the Focus button shows unless a player turns it off.
            enableFocusMenu = builder
                    .comment("是否启用聚晶槽菜单（UI 上显示 Focus 按钮并允许打开） [默认: true]")
                    .define("enableFocusMenu", true);
            // Range 0 to 100 allows a ceiling of up to +10000%; 0 turns the luck gain off
            // entirely.
            luckBonusCoefficient = builder
                    .comment("幸运/魔法伤害最大增益系数 [默认: 1.4 = 140%]")
                    .defineInRange("luckBonusCoefficient", 1.4, 0.0, 100.0);
            // The three comment() calls add the formula and suggested values to this key's note;
            // range 0.1 to 3.0 keeps the exponent positive, so the curve stays at 0 for an empty
            // collection and at the coefficient for a full one.
            luckBonusExponent = builder
                    .comment("幸运/魔法伤害增益曲线指数（<1 前期发力，=1 线性，>1 后期发力） [默认: 1.3]")
                    .comment("影响公式：增益 = 系数 * (已收集/总数)^指数")
                    .comment("推荐值：0.7(前期快) / 1.0(线性) / 1.3(后期快)")
                    .defineInRange("luckBonusExponent", 1.3, 0.1, 3.0);
            // Kept in range 1 to 10000, so this divisor is never zero.
            luckBonusDivisor = builder
                    .comment("幸运/巫术伤害公式分母（已废弃，改用幂函数曲线） [默认: 80.0]")
                    .defineInRange("luckBonusDivisor", 80.0, 1.0, 10000.0);
            // Range 0 to 10 levels for the Potency ceiling; 0 turns the Potency gain off.
            potencyCoefficient = builder
                    .comment("法术流派 Potency 增益公式系数（饱和曲线，上限3级） [默认: 3.0]")
                    .defineInRange("potencyCoefficient", 3.0, 0.0, 10.0);
            // Lower bound 1.0 keeps the Potency divisor non-zero.
            potencyDivisor = builder
                    .comment("法术流派 Potency 增益公式分母（前期发力，调小至15） [默认: 15.0]")
                    .defineInRange("potencyDivisor", 15.0, 1.0, 10000.0);
            // Range 0 to 1 because this value is a fraction of cost; the default 0.5 caps the
            // Discount at 50%.
            discountCoefficient = builder
                    .comment("法术流派 Discount 增益公式系数（饱和曲线，上限50%折扣） [默认: 0.5]")
                    .defineInRange("discountCoefficient", 0.5, 0.0, 1.0);
            // Lower bound 1.0 keeps the Discount divisor non-zero.
            discountDivisor = builder
                    .comment("法术流派 Discount 增益公式分母（前期发力，调小至20） [默认: 20.0]")
                    .defineInRange("discountDivisor", 20.0, 1.0, 10000.0);
            
            // 灵魂系统Soul Discount配置
            soulDiscountCoefficient = builder
                    .comment("总灵魂消耗 Soul Discount 最大折扣上限（线性增长） [默认: 0.3]")
                    .defineInRange("soulDiscountCoefficient", 0.3, 0.0, 1.0);
            // Upper bound 10,000,000 lets the discount be made much slower; the lower bound 1.0
            // keeps it from being zero.
            soulDiscountDivisor = builder
                    .comment("总灵魂消耗 Soul Discount 每1%折扣需要的灵魂点数（线性） [默认: 33333.33，100万灵魂达30%上限]")
                    .defineInRange("soulDiscountDivisor", 33333.33, 1.0, 10000000.0);
            
            // 施法时间Cast Time Discount配置
            castTimeDiscountCoefficient = builder
                    .comment("总施法时长 Cast Time Discount 最大折扣上限（线性增长） [默认: 0.2]")
                    .defineInRange("castTimeDiscountCoefficient", 0.2, 0.0, 1.0);
            // Uses the same linear model as the soul discount, but counts cast ticks instead of
            // soul points.
            castTimeDiscountDivisor = builder
                    .comment("总施法时长 Cast Time Discount 每1%折扣需要的tick数（线性） [默认: 5000.0，10万tick/5千秒达20%上限]")
                    .defineInRange("castTimeDiscountDivisor", 5000.0, 1.0, 10000000.0);
            
            // Closes unholy_scroll; without it the next section would be created inside this one.
            builder.pop();
        }
    }

    // ==================== 暗夜立方 ====================

    public static class NightCube {
        /**
         * Flat magic damage multiplier bonus that always applies, per the option text.
         */
        public final ForgeConfigSpec.DoubleValue magicDamageBonus;
        /**
         * Final damage multiplier at night, highest at full moon and applied to both player and
         * servants per the option text.
         */
        public final ForgeConfigSpec.DoubleValue finalDamageMultiplier;
        /**
         * Length of the fake night outside the Overworld; range 1 to 72000 ticks is 0.05 s to one
         * hour at 20 ticks per second.
         */
        public final ForgeConfigSpec.IntValue fakeNightDurationTicks;
        /**
         * Active skill cooldown; the upper bound is Integer.MAX_VALUE, so only the value 0 turns
         * the cooldown off.
         */
        public final ForgeConfigSpec.IntValue cooldownTicks;
        /**
         * The four time keys are gameTime positions modulo 24000, each range-checked alone within
         * 0 to 24000; the spec doesn't check their order against each other.
         */
        public final ForgeConfigSpec.LongValue nightStart;
        /**
         * With the defaults, night runs from 13000 to 23000, a window of 10,000 ticks.
         */
        public final ForgeConfigSpec.LongValue nightEnd;
        /**
         * The default midnight window of 17500 to 18500 is 1,000 ticks wide and lies inside the
         * default night window.
         */
        public final ForgeConfigSpec.LongValue midnightStart;
        public final ForgeConfigSpec.LongValue midnightEnd;
        /**
         * Raw "item;maxTimes;slotsPerSacrifice" strings; this field holds them unparsed.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> sacrificeRecipes;

        /**
         * Page count for the cube container; at 3 slots per page, the default 3 pages hold 9 slots
         * and the maximum 30 pages hold 90.
         */
        public final ForgeConfigSpec.IntValue maxPages;
        /**
         * Only read when a new cube is created, per the option text; the upper bound 10 exceeds
         * the 9 slots of the default 3 pages.
         */
        public final ForgeConfigSpec.IntValue initialUnlockedSlots;
        /**
         * Gates the extra slots granted to lich players.
         */
        public final ForgeConfigSpec.BooleanValue enableLichBonusSlots; // 是否启用巫妖额外槽位
        /**
         * Extra slot count for liches; the option text notes the total slot cap still limits it.
         */
        public final ForgeConfigSpec.IntValue lichBonusSlotCount; // 巫妖额外槽位数量

        /**
         * When false, the option text says ring eligibility checks are skipped and all items work
         * without restriction.
         */
        public final ForgeConfigSpec.BooleanValue requireCurseCheck; // 是否启用七咒之戒检查
        /**
         * Damage taken by the Ring of Redemption each time it lets requireEldritch contents
         * through; 0 lets them through at no cost.
         */
        public final ForgeConfigSpec.IntValue blessCompatBetrayalCost; // 救赎之戒兼容每次破损值消耗
        /**
         * Item ids that keep flight when the cube is removed; each is checked only as a string
         * here.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> flightProtectionBlacklist;
        /**
         * Toggles invisibility during the new moon (moonPhase 4).
         */
        public final ForgeConfigSpec.BooleanValue enableMoonInvisibility; // 新月隐身效果开关
        /**
         * Cap on summoned living entities within 64 blocks of a player; 0 means no cap.
         */
        public final ForgeConfigSpec.IntValue maxSummonedLivingsPerPlayer; // 仆从上限（防卡死）

        /**
         * Builds night_cube as a single section; the banner lines in some notes are decoration
         * inside the key comments, not separate sections.
         */
        public NightCube(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 暗夜立方 ----").push("night_cube");
            magicDamageBonus = builder
                    .comment("常驻魔法伤害乘数加成 [默认: 0.05]")
                    .defineInRange("magicDamageBonus", 0.05, 0.0, 10.0);
            finalDamageMultiplier = builder
                    .comment("夜色下最终伤害乘数（满月时最高，对玩家和仆从均生效） [默认: 0.10]")
                    .defineInRange("finalDamageMultiplier", 0.10, 0.0, 10.0);
            // 1200 ticks at 20 ticks per second is 60 seconds.
            fakeNightDurationTicks = builder
                    .comment("非主世界激活「假夜晚」状态时长（ticks） [默认: 1200 = 60秒]")
                    .defineInRange("fakeNightDurationTicks", 1200, 1, 72000);
            // 3600 ticks is 180 seconds; a value of 0 passes the range check.
            cooldownTicks = builder
                    .comment("主动技能冷却时间（ticks） [默认: 3600 = 180秒]")
                    .defineInRange("cooldownTicks", 3600, 0, Integer.MAX_VALUE);
            // The long literals (13000L, 0L, 24000L) make this a LongValue rather than an
            // IntValue.
            nightStart = builder
                    .comment("夜晚起始 gameTime（mod 24000） [默认: 13000]")
                    .defineInRange("nightStart", 13000L, 0L, 24000L);
            // Both ends of each range are inclusive, so 24000 itself is accepted even though the
            // gameTime modulo 24000 never reaches it.
            nightEnd = builder
                    .comment("夜晚结束 gameTime（mod 24000） [默认: 23000]")
                    .defineInRange("nightEnd", 23000L, 0L, 24000L);
            midnightStart = builder
                    .comment("午夜判定起始 gameTime [默认: 17500]")
                    .defineInRange("midnightStart", 17500L, 0L, 24000L);
            midnightEnd = builder
                    .comment("午夜判定结束 gameTime [默认: 18500]")
                    .defineInRange("midnightEnd", 18500L, 0L, 24000L);
            // The first comment() call carries a banner for the container group, and the following
            // calls add the page rules to the same key note.
            maxPages = builder
                    .comment(
                            "════════════════════════════════════",
                            " 容器系统配置",
                            "════════════════════════════════════" )
                    .comment("暗夜立方最大页数（每页3个槽位） [默认: 3，范围: 1-30]")
                    .comment("支持旧存档兼容，但是如果改小，之前存档超出当前最大页数的暗夜立方仍然保留")
                    .defineInRange("maxPages", 3, 1, 30);

            // An old save with more slots than a new default is unaffected, because the option
            // text says this key only applies at creation.
            initialUnlockedSlots = builder
                    .comment("新创建的暗夜立方初始解锁的槽位数 [默认: 0，范围: 0-10]")
                    .comment("0 = 无初始槽位（需要通过献祭解锁第一个槽位）")
                    .comment("最好不要把初始槽位设置的比MAX_PAGE*3还要大")
                    .comment("注意：此配置仅影响新创建的暗夜立方，已有存档不受影响")
                    .defineInRange("initialUnlockedSlots", 0, 0, 10);

            // Banner and description both annotate enableLichBonusSlots, the first key of the lich
            // group.
            enableLichBonusSlots = builder
                    .comment(
                            "════════════════════════════════════",
                            " 巫妖额外槽位配置",
                            "════════════════════════════════════" )
                    .comment("是否启用巫妖玩家的额外槽位增益 [默认: true]")
                    .define("enableLichBonusSlots", true);

            // Range 0 to 10; 0 means liches get no extra slots even while enableLichBonusSlots is
            // true.
            lichBonusSlotCount = builder
                    .comment("巫妖玩家获得的额外槽位数量 [默认: 1，范围: 0-10]")
                    .comment("注意：实际槽位数还受限于总功能槽数上限")
                    .defineInRange("lichBonusSlotCount", 1, 0, 10);


            // One switch covers both ICursed and IEldritch rules described in the option text;
            // turning it off lifts both.
            requireCurseCheck = builder
                    .comment(
                            "════════════════════════════════════",
                            " 七咒之戒检查配置",
                            "════════════════════════════════════" )
                    .comment("是否启用七咒之戒资格检查 [默认: true]")
                    .comment("启用后，ICursed 物品需要佩戴七咒之戒才能放入/生效")
                    .comment("IEldritch 物品还需要七咒之戒佩戴时间 ≥ 99.5%")
                    .comment("关闭后可让所有物品无限制使用")
                    .define("requireCurseCheck", true);
            // Range 0 to 100 per event; with the default 2, ten events cost 20 durability.
            blessCompatBetrayalCost = builder
                    .comment(
                            "════════════════════════════════════",
                            " 救赎之戒兼容配置",
                            "════════════════════════════════════" )
                    .comment("救赎之戒（受祝福者）放行 requireEldritch 内容物时，每次事件触发消耗的破损值 [默认: 2]")
                    .comment("设为 0 表示放行但不消耗破损值")
                    .defineInRange("blessCompatBetrayalCost", 2, 0, 100);
            // The validator only accepts Strings that contain a colon; "a:" passes, and whether
            // the id names a registered item is not checked here.
            flightProtectionBlacklist = builder
                    .comment(
                            "════════════════════════════════════",
                            " 飞行保护黑名单",
                            "════════════════════════════════════",
                            "",
                            "当暗夜立方被卸下或所有飞行内容物被移除时，",
                            "如果玩家饰品槽中佩戴了此列表中的物品，则不清除飞行状态。",
                            "用于兼容那些「无法卸下」的飞行道具（如 goety_revelation:halo_of_the_end）。",
                            "",
                            "格式：\"modid:item_id\"，每行一个",
                            "示例：",
                            "  \"goety_revelation:halo_of_the_end\"",
                            "  \"some_mod:another_flight_item\"")
                    .defineList("flightProtectionBlacklist", List.of("goety_revelation:halo_of_the_end"),
                            (entry) -> entry instanceof String s && s.contains(":"));
            // Defaults to true; turning it off removes the new-moon invisibility that the option
            // text says can make equipment flicker.
            enableMoonInvisibility = builder
                    .comment(
                            "════════════════════════════════════",
                            " 新月隐身效果",
                            "════════════════════════════════════",
                            "",
                            "新月（moonPhase=4）时是否给予玩家隐身效果。",
                            "关闭后可避免新月期间装备频繁闪烁的视觉干扰。 [默认: true]")
                    .define("enableMoonInvisibility", true);
            // Range 0 to 1024 with 0 meaning no limit, so setting 1 allows a single summon at a
            // time near the player.
            maxSummonedLivingsPerPlayer = builder
                    .comment(
                            "════════════════════════════════════",
                            " 召唤生物上限（防卡死）",
                            "════════════════════════════════════",
                            "",
                            "暗夜立方内容物召唤的 LivingEntity（仆从/烈焰人形等）",
                            "在玩家周围（64 格半径）同时存在的最大数量。",
                            "超过后停止召唤，避免递归/堆积导致 TPS 崩。 [默认: 16, 0=无限]")
                    .defineInRange("maxSummonedLivingsPerPlayer", 16, 0, 1024);
            // The validator only requires a ';' somewhere in each String; the number of fields and
            // whether maxTimes and slotsPerSacrifice are numbers are not checked here, so
            // "goety:void_echo;1" passes.
            sacrificeRecipes = builder
                    .comment(
                            "════════════════════════════════════",
                            " 献祭配方配置",
                            "════════════════════════════════════",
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
                    .defineList("sacrificeRecipes", List.of(
                            "goety:void_echo;1;1",
                            "goety:night_beacon;1;1",
                            "goety:ominous_orb;1;1",
                            "enigmaticlegacy:ichor_bottle;1;1",
                            "enigmaticlegacy:forbidden_fruit;1;1"
                    ), (entry) -> entry instanceof String s && s.contains(";"));
            // Closes night_cube after all its keys, including the container and list settings.
            builder.pop();
        }
    }

    // ==================== 暗夜立方时间加速 ====================

    public static class NightCubeActive {
        /**
         * Extra gameTime added per tick while acceleration is active; the default 80 adds 1,600
         * per second at 20 ticks per second.
         */
        public final ForgeConfigSpec.IntValue overworldTimeFactor;
        /**
         * Radius in blocks around which random-tick acceleration applies, bounded 1 to 64.
         */
        public final ForgeConfigSpec.IntValue randTickRadius;
        /**
         * Extra randomTick calls per affected block each round.
         */
        public final ForgeConfigSpec.IntValue randTickBonus;
        /**
         * Rounds of random-tick acceleration fire every this many ticks; the entity acceleration
         * shares the same interval, per entityAccelBonus's note.
         */
        public final ForgeConfigSpec.IntValue randTickInterval;
        /**
         * Upper clamp on the acceleration factor; the lower bound of 2 keeps the clamp above
         * normal speed.
         */
        public final ForgeConfigSpec.IntValue timeFlowMaxFactor;
        /**
         * Gates acceleration of training and mining entities.
         */
        public final ForgeConfigSpec.BooleanValue enableEntityAccel;
        /**
         * Search radius for entities to accelerate, bounded 1 to 64 blocks.
         */
        public final ForgeConfigSpec.IntValue entityAccelRadius;
        /**
         * Extra ticks given to each found entity per round.
         */
        public final ForgeConfigSpec.IntValue entityAccelBonus;
        /**
         * Hard stop for the acceleration regardless of the target time, per the option text.
         */
        public final ForgeConfigSpec.IntValue timeFlowMaxTicks;

        /**
         * Builds night_cube_active; its keys are read alongside the night time windows set in
         * NightCube.
         */
        public NightCubeActive(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 时间加速 ----").push("night_cube_active");
            // Lower bound 1 keeps acceleration from being a no-op while active.
            overworldTimeFactor = builder
                    .comment("每次 tick 推进的额外 gameTime 数值 [默认: 80]")
                    .defineInRange("overworldTimeFactor", 80, 1, 100000);
            randTickRadius = builder
                    .comment("随机刻加速的作用半径（方块） [默认: 4]")
                    .defineInRange("randTickRadius", 4, 1, 64);
            randTickBonus = builder
                    .comment("每个受加速方块每轮额外执行 randomTick 的次数 [默认: 4]")
                    .defineInRange("randTickBonus", 4, 1, 100);
            // Default 2 means a round every other tick, ten rounds per second.
            randTickInterval = builder
                    .comment("随机刻加速的触发间隔（tick） [默认: 2]")
                    .defineInRange("randTickInterval", 2, 1, 200);
            timeFlowMaxFactor = builder
                    .comment("时间加速倍率上限（clamp 上界） [默认: 1000]")
                    .defineInRange("timeFlowMaxFactor", 1000, 2, 100000);

            enableEntityAccel = builder
                    .comment("是否启用实体加速（训练 + 挖矿） [默认: true]")
                    .define("enableEntityAccel", true);
            entityAccelRadius = builder
                    .comment("实体加速的搜索半径（方块），影响范围内的训练实体和囚犯 [默认: 16]")
                    .defineInRange("entityAccelRadius", 16, 1, 64);
            // With bonus 1 and interval 2, each entity gets one extra tick every two ticks; the
            // option text gives the resulting training and mining speedups.
            entityAccelBonus = builder
                    .comment("每轮实体加速的额外 tick 数 [默认: 1]")
                    .comment("与 randTickInterval 共享触发间隔，entityAccelBonus=1 且 interval=2 时，")
                    .comment("训练约加速 5 倍，挖矿约加速 27 倍")
                    .defineInRange("entityAccelBonus", 1, 1, 20);
            // One comment() call with several strings writes a multi-line note; range 100 to 72000
            // ticks is 5 s to one hour, and the default 12000 is 600 s.
            timeFlowMaxTicks = builder
                    .comment("时间加速最大持续时长（ticks，20 tick = 1 秒）。",
                            "到达此时长后无论是否达到目标时间点，都会强制中止加速。",
                            "这是防止暗夜信标等外部时间锁定导致加速永不终止的安全兜底。",
                            "[默认: 12000 = 10 分钟]")
                    .defineInRange("timeFlowMaxTicks", 12000, 100, 72000);
            // Closes night_cube_active.
            builder.pop();
        }
    }

    // ==================== 翡翠护符 ====================

    public static class JadeAmulet {
        /**
         * Additive magic damage multiplier; the default 0.15 is +15%.
         */
        public final ForgeConfigSpec.DoubleValue magicDamageMultiplier;
        /**
         * Probability per crypt loot chest; the range 0 to 1 keeps it a valid probability.
         */
        public final ForgeConfigSpec.DoubleValue lootChance;

        /**
         * Builds jade_amulet with two keys.
         */
        public JadeAmulet(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 翡翠护符 ----").push("jade_amulet");
            magicDamageMultiplier = builder
                    .comment("魔法伤害乘数加成 [默认: 0.15]")
                    .defineInRange("magicDamageMultiplier", 0.15, 0.0, 10.0);
            // 0.05 means about one chest in twenty.
            lootChance = builder
                    .comment("墓穴战利品箱中出现玉佩的概率（0.0~1.0） [默认: 0.05 = 5%]")
                    .defineInRange("lootChance", 0.05, 0.0, 1.0);
            // Closes jade_amulet.
            builder.pop();
        }
    }

    // ==================== 阴阳玉佩 ====================

    public static class JadeAttunement {
        /**
         * Yang jade: servant attack bonus per luck point; 5 luck at the default 4.0 gives +20%.
         */
        public final ForgeConfigSpec.DoubleValue luckDamagePercentPerPoint;
        /**
         * Yin jade: the same rate per curse, so 3 curses give +12%.
         */
        public final ForgeConfigSpec.DoubleValue curseDamagePercentPerCurse;
        /**
         * Scale applied when both abilities are inherited; at 0.5, the 5-luck example above drops
         * from +20% to +10%.
         */
        public final ForgeConfigSpec.DoubleValue confluentMultiplier;
        /**
         * Share of the accessory's attack damage bonus passed on to servants; 1.0 passes on all of
         * it.
         */
        public final ForgeConfigSpec.DoubleValue attackDamageToServantRatio;
        /**
         * Share of the accessory's max health bonus passed on to servants; 0 passes on none.
         */
        public final ForgeConfigSpec.DoubleValue maxHealthToServantRatio;
        /**
         * Throttle for attribute sync; the default 20 ticks is once per second.
         */
        public final ForgeConfigSpec.IntValue syncIntervalTicks;

        /**
         * Builds jade_attunement.
         */
        public JadeAttunement(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 阴阳玉佩 ----").push("jade_attunement");
            luckDamagePercentPerPoint = builder
                    .comment("阳玉：每 1 点幸运值提供的仆从攻击伤害加成百分比 [默认: 4.0]")
                    .defineInRange("luckDamagePercentPerPoint", 4.0, 0.0, 100.0);
            curseDamagePercentPerCurse = builder
                    .comment("阴玉：每 1 点诅咒数提供的仆从攻击伤害加成百分比 [默认: 4.0]")
                    .defineInRange("curseDamagePercentPerCurse", 4.0, 0.0, 100.0);
            confluentMultiplier = builder
                    .comment("阴阳玉：同时继承阴玉阳玉能力时的数值系数 [默认: 0.5 = 减半]")
                    .defineInRange("confluentMultiplier", 0.5, 0.0, 10.0);
            attackDamageToServantRatio = builder
                    .comment("阴阳玉：饰品攻击伤害加成转化为仆从攻击伤害的继承比例 [默认: 1.0]")
                    .defineInRange("attackDamageToServantRatio", 1.0, 0.0, 100.0);
            maxHealthToServantRatio = builder
                    .comment("阴阳玉：饰品最大生命值加成转化为仆从最大生命值的继承比例 [默认: 1.0]")
                    .defineInRange("maxHealthToServantRatio", 1.0, 0.0, 100.0);
            // Range 1 to 200 ticks, so a sync runs at most once per tick and at least once per 10
            // seconds.
            syncIntervalTicks = builder
                    .comment("属性同步节流间隔（tick） [默认: 20]")
                    .defineInRange("syncIntervalTicks", 20, 1, 200);
            // Closes jade_attunement.
            builder.pop();
        }
    }

    // ==================== 幽匿之心 ====================

    public static class SculkHeart {
        /**
         * Base sonic boom damage before Potency is applied.
         */
        public final ForgeConfigSpec.DoubleValue sonicBoomBaseDamage;
        /**
         * Added per Potency level; Potency 3 with the defaults gives 10 + 3 × 2 = 16 damage.
         */
        public final ForgeConfigSpec.DoubleValue sonicBoomPotencyPerLevel;
        /**
         * Range in blocks, bounded 1 to 64.
         */
        public final ForgeConfigSpec.IntValue sonicBoomRange;
        /**
         * Flat bonus to unarmed damage.
         */
        public final ForgeConfigSpec.DoubleValue unarmedDamageBonus;
        /**
         * Percent of max soul energy gained per kill; 1.0 is 1%.
         */
        public final ForgeConfigSpec.DoubleValue soulGainPercent;
        /**
         * Cap on sculk vein spread per event.
         */
        public final ForgeConfigSpec.IntValue sculkSpreadAmount;
        /**
         * Spread = ceil(xp / divisor), capped at sculkSpreadAmount; 10 xp gives ceil(1.43) = 2,
         * which the default cap of 1 cuts to 1.
         */
        public final ForgeConfigSpec.IntValue sculkXpDivisor;
        /**
         * Toggles the warden summon on death.
         */
        public final ForgeConfigSpec.BooleanValue summonWardenOnDeath;
        public final ForgeConfigSpec.IntValue wardenDespawnTicks;
        /**
         * Chance per servant death; 0 turns it off even while summonWardenOnDeath is true.
         */
        public final ForgeConfigSpec.DoubleValue summonWardenChance;
        /**
         * Probability per ancient city loot chest.
         */
        public final ForgeConfigSpec.DoubleValue lootChance;

        /**
         * Builds sculk_heart; the key order in the file follows the define calls, so lootChance
         * comes before wardenDespawnTicks.
         */
        public SculkHeart(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 幽匿之心 ----").push("sculk_heart");
            // Range 0 to 100.
            sonicBoomBaseDamage = builder
                    .comment("音波基础伤害 [默认: 10.0]")
                    .defineInRange("sonicBoomBaseDamage", 10.0, 0.0, 100.0);
            sonicBoomPotencyPerLevel = builder
                    .comment("每级 Potency 增加的基础伤害 [默认: 2.0]")
                    .defineInRange("sonicBoomPotencyPerLevel", 2.0, 0.0, 50.0);
            sonicBoomRange = builder
                    .comment("音波射程（格） [默认: 15]")
                    .defineInRange("sonicBoomRange", 15, 1, 64);
            unarmedDamageBonus = builder
                    .comment("空手伤害加成（固定值） [默认: 8.0]")
                    .defineInRange("unarmedDamageBonus", 8.0, 0.0, 50.0);
            soulGainPercent = builder
                    .comment("每次击杀获得的最大灵魂能量百分比 [默认: 1.0]")
                    .defineInRange("soulGainPercent", 1.0, 0.0, 100.0);
            sculkSpreadAmount = builder
                    .comment("幽匿脉络最大扩散量 [默认: 1]")
                    .defineInRange("sculkSpreadAmount", 1, 0, 10);
            // Lower bound 1 keeps the divisor non-zero.
            sculkXpDivisor = builder
                    .comment("经验值转化为扩散量的除数，扩散量 = 经验 / 除数（向上取整，不超过上限） [默认: 7]")
                    .defineInRange("sculkXpDivisor", 7, 1, 1000);
            summonWardenOnDeath = builder
                    .comment("死后是否召唤监守者 [默认: true]")
                    .define("summonWardenOnDeath", true);
            // 0.05 is a 5% chance per death.
            summonWardenChance = builder
                    .comment("仆从死亡时召唤监守者的概率 [默认: 0.05]")
                    .defineInRange("summonWardenChance", 0.05, 0.0, 1.0);
            lootChance = builder
                    .comment("远古城市战利品箱中出现幽匿之心的概率（0.0~1.0） [默认: 0.05 = 5%]")
                    .defineInRange("lootChance", 0.05, 0.0, 1.0);
            // Range 100 to 72000 ticks is 5 s to one hour; the default 2400 is 120 s.
            wardenDespawnTicks = builder
                    .comment("召唤的监守者消失时间（tick） [默认: 2400 = 120秒]")
                    .defineInRange("wardenDespawnTicks", 2400, 100, 72000);
            // Closes sculk_heart.
            builder.pop();
        }
    }

    // ==================== 红宝石戒指 ====================

    public static class RubyRing {
        /**
         * Amount cut from invulnerability frames on magic hits; range 0 to 100.
         */
        public final ForgeConfigSpec.DoubleValue magicInvulReduction;

        /**
         * Builds ruby_ring with a single key.
         */
        public RubyRing(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 红宝石戒指 ----").push("ruby_ring");
            magicInvulReduction = builder
                    .comment("魔法攻击无敌帧削减量 [默认: 5.0]")
                    .defineInRange("magicInvulReduction", 5.0, 0.0, 100.0);
            // Closes ruby_ring.
            builder.pop();
        }
    }

    // ==================== 荒域之杖 ====================

    public static class WildBiomeStaffConfig {
        /**
         * Soul cost of RECORD mode; 0 makes it free.
         */
        public final ForgeConfigSpec.IntValue recordSoulCost;
        /**
         * Soul cost of CONVERT mode; the default 500 is ten times the RECORD cost.
         */
        public final ForgeConfigSpec.IntValue convertSoulCost;

        /**
         * Builds wild_biome_staff.
         */
        public WildBiomeStaffConfig(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 荒域之杖 ----").push("wild_biome_staff");
            recordSoulCost = builder
                    .comment("RECORD 模式消耗灵魂能量 [默认: 50]")
                    .defineInRange("recordSoulCost", 50, 0, 10000);
            convertSoulCost = builder
                    .comment("CONVERT 模式消耗灵魂能量 [默认: 500]")
                    .defineInRange("convertSoulCost", 500, 0, 10000);
            // Closes wild_biome_staff.
            builder.pop();
        }
    }

    // ==================== 破势（Breaking Stance 附魔） ====================

    public static class BreakingStance {
        /**
         * Servant invulnerability-frame reduction per enchantment level.
         */
        public final ForgeConfigSpec.DoubleValue bonusPerLevel;
        /**
         * Per-item level cap; levels from several items still add up, per the option text.
         */
        public final ForgeConfigSpec.IntValue maxPerItemLevel;

        /**
         * Builds breaking_stance.
         */
        public BreakingStance(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 破势 ----").push("breaking_stance");
            // Two items at level 3 sum to 6 levels, giving 6 × 0.5 = 3.0.
            bonusPerLevel = builder
                    .comment("每级附魔提供的仆从无敌帧削减加成 [默认: 0.5]")
                    .defineInRange("bonusPerLevel", 0.5, 0.0, 100.0);
            // A single item at level 20 counts as 15, giving 7.5 at the default rate; the range 1
            // to 255 fits an enchantment level.
            maxPerItemLevel = builder
                    .comment("单件装备计入的附魔等级上限（多件仍会累加）。",
                            "Goety 暗砧默认允许超过 getMaxLevel()（3）继续叠级，但成本随等级指数增长，",
                            "单件实际可达约 6~7。此处设 15 以兼容合法超限，同时挡住命令行/其它模组刷出的异常高等级。",
                            "",
                            "范围: 1 ~ 255  [默认: 15]")
                    .defineInRange("maxPerItemLevel", 15, 1, 255);
            // Closes breaking_stance.
            builder.pop();
        }
    }

    // ==================== 戍卫（Bulwark 附魔） ====================

    public static class Bulwark {
        /**
         * Asymptotic ceiling of the reduction curve.
         */
        public final ForgeConfigSpec.DoubleValue bulwarkMaxReduction;
        /**
         * Level total at which the reduction reaches half the ceiling.
         */
        public final ForgeConfigSpec.DoubleValue bulwarkHalfLevel;

        /**
         * Builds bulwark; the two keys are read together in one formula.
         */
        public Bulwark(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 戍卫 ----").push("bulwark");
            // The upper bound 0.95 keeps the ceiling below full immunity; with the defaults, a
            // level total of 20 gives 0.6 × 20 / 30 = 40%.
            bulwarkMaxReduction = builder
                    .comment("戍卫减伤公式的渐近上限。减伤比例 = maxReduction * level / (halfLevel + level)。",
                            "多件装备的等级会累加后再代入曲线；低等级段接近线性，高等级段被压平，",
                            "无论等级总和叠到多高都只会无限接近上限，不会触发 100%（仆从无敌）。",
                            "",
                            "示例 (maxReduction=0.6, halfLevel=10):",
                            "  3 级 ≈ 13.8%   5 级 = 20%    10 级 = 30%",
                            "  50 级 = 50%    200 级 ≈ 57.1%   ∞ 级 = 60%",
                            "",
                            "范围: 0.05 ~ 0.95  [默认: 0.6]")
                    .defineInRange("bulwarkMaxReduction", 0.6, 0.05, 0.95);
            // Raising this slows saturation; at halfLevel 20, level 5 gives 0.6 × 5 / 25 = 12%
            // instead of 20%. The lower bound 1.0 keeps the denominator above zero for any level
            // total of zero or more.
            bulwarkHalfLevel = builder
                    .comment("达到渐近上限一半时所需的戍卫等级总和。",
                            "数值越大曲线越平缓（饱和越晚），数值越小越早进入饱和。",
                            "10.0 时低等级段与旧公式几乎一致（5 级仍为 20%）。",
                            "",
                            "范围: 1.0 ~ 1000.0  [默认: 10.0]")
                    .defineInRange("bulwarkHalfLevel", 10.0, 1.0, 1000.0);
            // Closes bulwark.
            builder.pop();
        }
    }

    // ==================== 咒术增幅（Wand Power 附魔） ====================

    public static class WandPower {
        /**
         * Magic damage multiplier per level; level 3 gives +0.15.
         */
        public final ForgeConfigSpec.DoubleValue magicDamageBonusPerLevel;
        /**
         * Same per-item cap as BreakingStance, under the key name maxPerItemLevel in a different
         * section.
         */
        public final ForgeConfigSpec.IntValue maxPerItemLevel;

        /**
         * Builds wand_power; maxPerItemLevel is the same key name as in breaking_stance, but in
         * its own section, so the two don't clash.
         */
        public WandPower(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 咒术增幅 ----").push("wand_power");
            magicDamageBonusPerLevel = builder
                    .comment("每级附魔提供的魔法伤害乘数加成 [默认: 0.05]")
                    .defineInRange("magicDamageBonusPerLevel", 0.05, 0.0, 10.0);
            maxPerItemLevel = builder
                    .comment("单件装备计入的附魔等级上限（多件仍会累加）。",
                            "Goety 暗砧默认允许超过 getMaxLevel()（3）继续叠级，但成本随等级指数增长，",
                            "单件实际可达约 6~7。此处设 15 以兼容合法超限，同时挡住命令行/其它模组刷出的异常高等级。",
                            "",
                            "范围: 1 ~ 255  [默认: 15]")
                    .defineInRange("maxPerItemLevel", 15, 1, 255);
            // Closes wand_power.
            builder.pop();
        }
    }

    // ==================== 无敌帧削减跳过条件 ====================

    public static class InvulReduction {
        /**
         * When true, this mod's invulnerability-frame reduction is skipped while the attacker
         * holds a weapon with the named enchantment in either hand.
         */
        public final ForgeConfigSpec.BooleanValue skipWhenRealityPiercer;

        /**
         * Builds invul_reduction with a single key.
         */
        public InvulReduction(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 无敌帧削减跳过条件 ----").push("invul_reduction");
            skipWhenRealityPiercer = builder
                    .comment("当攻击者主手或副手武器携带 goety_revelation:reality_piercer 附魔时，是否跳过本模组的无敌帧削减（让该附魔自己处理穿透）",
                            "需要安装 goety_revelation 模组 [默认: true]")
                    .define("skipWhenRealityPiercer", true);
            // Closes invul_reduction.
            builder.pop();
        }
    }

    // ==================== 不祥水晶 ====================

    public static class OminousCrystal {
        /**
         * "operation:value" strings; one is picked at random, per the option text.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> attackDamageOptions;
        /**
         * Same format as attack damage; a crystal gets one or the other, per the option text.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> attackSpeedOptions;
        /**
         * Plain decimal strings, each checked to lie strictly between 0 and 1.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> durabilityReductionOptions;
        /**
         * Plain decimal strings, strictly between 0 and 1; applies to IWand weapons only.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> magicDamageOptions;
        /**
         * Plain decimal strings that only need to be positive.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> potencyOptions;

        /**
         * Builds ominous_crystal, where every key is a list of String options checked by a
         * validator.
         */
        public OminousCrystal(ForgeConfigSpec.Builder builder) {
            // The format notes in this call attach to the section, not to a key, so they are
            // written above the ominous_crystal section.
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

            // The validator only checks the "multiply:" or "add:" prefix; the part after the colon
            // isn't parsed here, so "multiply:abc" passes.
            attackDamageOptions = builder
                    .comment("攻击伤害加成可选值列表，随机从中选取一个")
                    .comment("默认：[\"multiply:0.05\", \"multiply:0.10\", \"add:1.0\", \"add:2.0\"]")
                    .defineList("attackDamageOptions",
                            List.of("multiply:0.05", "multiply:0.10", "add:1.0", "add:1.5"),
                            entry -> entry instanceof String s && (s.startsWith("multiply:") || s.startsWith("add:")));

            // Uses the same prefix-only validator as attackDamageOptions.
            attackSpeedOptions = builder
                    .comment("攻击速度加成可选值列表，格式同攻击伤害。与攻击伤害互斥，同一水晶二选一")
                    .comment("默认：[\"multiply:0.05\", \"multiply:0.10\", \"add:0.1\", \"add:0.2\"]")
                    .defineList("attackSpeedOptions",
                            List.of("multiply:0.05", "multiply:0.10", "add:0.1", "add:0.2"),
                            entry -> entry instanceof String s && (s.startsWith("multiply:") || s.startsWith("add:")));

            // The validator below parses each entry: "0.25" passes, "0" and "1.0" fail the open
            // interval, and "abc" throws and is rejected.
            durabilityReductionOptions = builder
                    .comment("耐久度削减百分比可选值列表（小数，如 0.05 = -5%），随机从中选取一个")
                    .comment("默认：[\"0.15\", \"0.20\", \"0.25\"]")
                    .defineList("durabilityReductionOptions",
                            List.of("0.15", "0.20", "0.25"),
                            entry -> {
                                // Entries that aren't Strings fall through to the final return
                                // false.
                                if (entry instanceof String s) {
                                    try {
                                        // Double.parseDouble ignores surrounding whitespace, so "
                                        // 0.2 " passes; "NaN" parses, but NaN > 0 is false, so it
                                        // fails.
                                        double v = Double.parseDouble(s);
                                        return v > 0 && v < 1.0; // 必须在 (0, 1) 开区间内
                                    } catch (NumberFormatException e) {
                                        return false;
                                    }
                                }
                                // Rejects entries that aren't Strings, such as numbers written
                                // without quotes.
                                return false;
                            });

            // Same parse-and-range validator as durabilityReductionOptions.
            magicDamageOptions = builder
                    .comment("法术伤害乘数加成可选值列表（double，如 0.25 = +25%），随机从中选取一个")
                    .comment("生效条件：武器实现 IWand 接口（法杖类武器）")
                    .comment("默认：[\"0.15\", \"0.10\", \"0.05\"]")
                    .defineList("magicDamageOptions",
                            List.of("0.15", "0.10", "0.05"),
                            entry -> {
                                // Only Strings go on to be parsed.
                                if (entry instanceof String s) {
                                    try {
                                        // 0.25 passes as +25%; 1.5 fails the upper bound.
                                        double v = Double.parseDouble(s);
                                        return v > 0 && v < 1.0; // 必须在 (0, 1) 开区间内
                                    } catch (NumberFormatException e) {
                                        return false;
                                    }
                                }
                                return false;
                            });

            // Unlike the other numeric lists, entries here only need to be positive.
            potencyOptions = builder
                    .comment("强效（Potency）加成可选值列表（double，如 1.0 = +1 法术强度），随机从中选取一个")
                    .comment("与法术伤害互斥，同一水晶只能二选一。仅 IWand 武器生效")
                    .comment("默认：[\\\"0.5\\\", \\\"1.0\\\"]")
                    .defineList("potencyOptions",
                            List.of("0.5", "1.0"),
                            entry -> {
                                // Entries that aren't Strings are rejected by the final return.
                                if (entry instanceof String s) {
                                    try {
                                        // "1.0" and "5" both pass; "-1" fails v > 0.
                                        double v = Double.parseDouble(s);
                                        // With no upper bound, any positive value that parses is
                                        // accepted.
                                        return v > 0; // 必须为正数（Potency 无上限，不限制）
                                    } catch (NumberFormatException e) {
                                        return false;
                                    }
                                }
                                return false;
                            });

            // Closes ominous_crystal.
            builder.pop();
        }
    }

    // ==================== 亡灵提灯（Nerotic Lantern） ====================

    public static class NeroticLantern {
        /**
         * Master switch for the passive effects: sun protection, healing and the soul buffer.
         */
        public final ForgeConfigSpec.BooleanValue enablePassive;
        /**
         * Heal per pulse in half hearts.
         */
        public final ForgeConfigSpec.IntValue healAmount;
        /**
         * Fallback capacity used when no Arca is bound.
         */
        public final ForgeConfigSpec.IntValue bufferCapacity;
        /**
         * Fraction of max soul energy used as capacity when an Arca is bound.
         */
        public final ForgeConfigSpec.DoubleValue bufferCapacityRatio;
        /**
         * Fill fraction above which new souls go into the lantern.
         */
        public final ForgeConfigSpec.DoubleValue bufferThresholdHigh;
        /**
         * Fill fraction below which souls are drawn from the lantern.
         */
        public final ForgeConfigSpec.DoubleValue bufferThresholdLow;

        /**
         * Offhand switch for the fixed +25% attack damage.
         */
        public final ForgeConfigSpec.BooleanValue enableAttackDamage;
        /**
         * Offhand switch for the goety:wane hit effect.
         */
        public final ForgeConfigSpec.BooleanValue enableWane;
        /**
         * Soul gain multiplier while in the offhand.
         */
        public final ForgeConfigSpec.DoubleValue soulMultiplier;

        /**
         * Builds nested sections: nerotic_lantern holds enablePassive and healAmount, with
         * nerotic_lantern_buffer and nerotic_lantern_offhand inside it.
         */
        public NeroticLantern(ForgeConfigSpec.Builder builder) {
            // Fixed values such as the 5 s heal interval and the 8-block radius appear only in
            // this note and have no key.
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

            // Defaults to on.
            enablePassive = builder
                    .comment("开启亡灵提灯被动效果（防晒/回血/灵魂缓冲） [默认: true]")
                    .define("enablePassive", true);

            // The default 2 heals one heart every 5 s; the maximum 100 is 50 hearts.
            healAmount = builder
                    .comment("每次治疗回血量（半颗心为单位，1=0.5❤） [默认: 2 = 1❤]")
                    .defineInRange("healAmount", 2, 1, 100);

            // Opens a subsection, so these keys resolve under
            // nerotic_lantern.nerotic_lantern_buffer; it must be popped before the offhand section
            // opens.
            builder.push("nerotic_lantern_buffer");

            // Range 100 to 1,000,000.
            bufferCapacity = builder
                    .comment(
                            "无 Arca 绑定时的固定缓冲容量上限（兜底值）",
                            "当玩家绑定了 Arca 方块时，实际容量 = maxSE × bufferCapacityRatio",
                            "[默认: 10000]"
                    )
                    .defineInRange("bufferCapacity", 10000, 100, 1000000);

            // With maxSE of 40,000 at the default 0.25, capacity is 10,000, the same as the
            // fallback; 0 gives no capacity.
            bufferCapacityRatio = builder
                    .comment(
                            "有 Arca 绑定时的缓冲容量比例（占最大灵魂能量的百分比）",
                            "实际单盏提灯容量 = maxSE × 此值",
                            "例如 0.25 = 最大灵魂能量的 25%",
                            "[默认: 0.25]"
                    )
                    .defineInRange("bufferCapacityRatio", 0.25, 0.0, 1.0);

            // Each threshold is range-checked alone; their order relative to each other isn't
            // enforced by the spec.
            bufferThresholdHigh = builder
                    .comment("缓冲器高阈值（比例 0.0~1.0），超过此值时新增灵魂存入提灯 [默认: 0.6]")
                    .defineInRange("bufferThresholdHigh", 0.6, 0.0, 1.0);
            // With the defaults, fills between 0.4 and 0.6 neither store nor draw.
            bufferThresholdLow = builder
                    .comment("缓冲器低阈值（比例 0.0~1.0），低于此值时从提灯提取灵魂补充 [默认: 0.4]")
                    .defineInRange("bufferThresholdLow", 0.4, 0.0, 1.0);
            // Returns to nerotic_lantern, so the next push makes a sibling of the buffer section,
            // not a child of it.
            builder.pop();

            // Opens the offhand subsection under nerotic_lantern.
            builder.push("nerotic_lantern_offhand");
            enableAttackDamage = builder
                    .comment("启用副手攻击伤害 +25% [默认: true]")
                    .define("enableAttackDamage", true);
            enableWane = builder
                    .comment("启用副手攻击附加 goety:wane 5 秒 [默认: true]")
                    .define("enableWane", true);
            // The lower bound 1.0 means the offhand multiplier never reduces soul gain; 2.0
            // doubles it.
            soulMultiplier = builder
                    .comment("副手时灵魂能量收获倍率 [默认: 2.0 = ×2]")
                    .defineInRange("soulMultiplier", 2.0, 1.0, 100.0);
            // Leaves the offhand subsection.
            builder.pop();

            // Closes nerotic_lantern itself; three pushes are matched by three pops.
            builder.pop();
        }
    }

    // ==================== 疾风羽扇（Gale Plume Fan） ====================
    public static class GaleFan {
        /**
         * Potency added to the cyclone, on top of a base of 0.
         */
        public final ForgeConfigSpec.IntValue cyclonePotency;
        /**
         * Duration added in ticks; the default 300 on a base of 600 gives 900 ticks, 45 s.
         */
        public final ForgeConfigSpec.IntValue cycloneDuration;
        /**
         * Radius added to a base of 1.0, giving 1.8 with the default.
         */
        public final ForgeConfigSpec.DoubleValue cycloneRadius;
        /**
         * Projectile velocity bonus.
         */
        public final ForgeConfigSpec.DoubleValue cycloneVelocity;
        /**
         * Y component of the upward launch when casting in the air.
         */
        public final ForgeConfigSpec.DoubleValue riseVelocity;
        /**
         * Default 100 ticks is 5 s; 0 turns the cooldown off.
         */
        public final ForgeConfigSpec.IntValue cooldownTicks;

        /**
         * Builds gale_plume_fan.
         */
        public GaleFan(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 疾风羽扇 ----").push("gale_plume_fan");
            cyclonePotency = builder
                    .comment("龙卷风 Potency 增益（基础为 0） [默认: 4]")
                    .defineInRange("cyclonePotency", 4, 0, 100);
            cycloneDuration = builder
                    .comment("龙卷风 Duration 增益（tick，基础 600） [默认: 300]")
                    .defineInRange("cycloneDuration", 300, 0, 72000);
            cycloneRadius = builder
                    .comment("龙卷风 Radius 增益（基础 1.0） [默认: 0.8]")
                    .defineInRange("cycloneRadius", 0.8, 0.0, 10.0);
            cycloneVelocity = builder
                    .comment("龙卷风 Velocity 增益（弹射物速度） [默认: 2.5]")
                    .defineInRange("cycloneVelocity", 2.5, 0.0, 20.0);
            riseVelocity = builder
                    .comment("悬空施法时的上升初速度 Y 分量 [默认: 2.2]")
                    .defineInRange("riseVelocity", 2.2, 0.0, 10.0);
            cooldownTicks = builder
                    .comment("施法冷却时间（tick，20 tick = 1 秒） [默认: 100 = 5 秒]")
                    .defineInRange("cooldownTicks", 100, 0, 72000);
            // Closes gale_plume_fan.
            builder.pop();
        }
    }


    // ==================== 烈风重锤（Gale Mace） ====================

    public static class GaleMace {
        /**
         * Minimum fall in blocks for a smash.
         */
        public final ForgeConfigSpec.DoubleValue smashThreshold;
        /**
         * Extra damage per block fallen.
         */
        public final ForgeConfigSpec.DoubleValue smashDamagePerBlock;
        /**
         * Fall used in the damage and AoE math is capped here; with the defaults, extra damage
         * tops out at 60 × 3 = 180.
         */
        public final ForgeConfigSpec.DoubleValue maxEffectiveFall;
        /**
         * Pull radius before any fall bonus.
         */
        public final ForgeConfigSpec.DoubleValue aoeRadiusBase;
        /**
         * Radius growth per block fallen.
         */
        public final ForgeConfigSpec.DoubleValue aoeRadiusPerBlock;
        /**
         * Ceiling on the pull radius; base 4 plus 1 per block reaches the default cap of 8 after a
         * 4-block fall.
         */
        public final ForgeConfigSpec.DoubleValue aoeRadiusMax;
        /**
         * Pull strength before any fall bonus.
         */
        public final ForgeConfigSpec.DoubleValue aoeKnockbackBase;
        /**
         * Strength growth per block; a 10-block fall gives 0.45 + 0.8 = 1.25.
         */
        public final ForgeConfigSpec.DoubleValue aoeKnockbackPerBlock;
        /**
         * Bounce speed is this × sqrt(2 × fallDist); an 8-block fall gives 0.25 × 4 = 1.0.
         */
        public final ForgeConfigSpec.DoubleValue bounceFactor;
        /**
         * Scale on log(level + 1), so each added Potency level gives less than the last.
         */
        public final ForgeConfigSpec.DoubleValue potencyLogScale;
        /**
         * AoE radius added per Radius level; level 2 adds 1.5 blocks.
         */
        public final ForgeConfigSpec.DoubleValue radiusBonusPerLevel;
        /**
         * Flat bounce speed added per Duration level.
         */
        public final ForgeConfigSpec.DoubleValue durationBouncePerLevel;

        /**
         * Builds gale_mace; the fall-based keys are read together in one smash.
         */
        public GaleMace(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 烈风重锤 ----").push("gale_mace");
            // Range 0.5 to 10 blocks.
            smashThreshold = builder
                    .comment("触发 Smash 攻击的最低摔落距离（格） [默认: 1.5]")
                    .defineInRange("smashThreshold", 1.5, 0.5, 10.0);
            smashDamagePerBlock = builder
                    .comment("Smash 攻击每格摔落距离的额外伤害 [默认: 3.0]")
                    .defineInRange("smashDamagePerBlock", 3.0, 0.0, 50.0);
            // Range 1 to 256 blocks.
            maxEffectiveFall = builder
                    .comment("Smash 有效摔落上限（格），超过此值不再增加伤害和 AoE 增长 [默认: 60.0]")
                    .defineInRange("maxEffectiveFall", 60.0, 1.0, 256.0);
            // Range 0 to 16 blocks; the cap is range-checked separately and isn't forced to be at
            // least the base.
            aoeRadiusBase = builder
                    .comment("AoE 牵引基础半径（格） [默认: 4.0]")
                    .defineInRange("aoeRadiusBase", 4.0, 0.0, 16.0);
            aoeRadiusPerBlock = builder
                    .comment("AoE 牵引每格摔落距离的半径增长 [默认: 1.0]")
                    .defineInRange("aoeRadiusPerBlock", 1.0, 0.0, 10.0);
            aoeRadiusMax = builder
                    .comment("AoE 牵引半径上限（格） [默认: 8.0]")
                    .defineInRange("aoeRadiusMax", 8.0, 0.0, 32.0);
            aoeKnockbackBase = builder
                    .comment("AoE 牵引基础力度 [默认: 0.45]")
                    .defineInRange("aoeKnockbackBase", 0.45, 0.0, 5.0);
            aoeKnockbackPerBlock = builder
                    .comment("AoE 牵引每格摔落距离的力度增长 [默认: 0.08]")
                    .defineInRange("aoeKnockbackPerBlock", 0.08, 0.0, 5.0);
            // Range 0 to 3; 0 means no bounce.
            bounceFactor = builder
                    .comment("Smash 命中后玩家向上弹起速度系数（× sqrt(2×fallDist)） [默认: 0.25]")
                    .defineInRange("bounceFactor", 0.25, 0.0, 3.0);
            // Range 0 to 10; 0 removes the Potency bonus.
            potencyLogScale = builder
                    .comment("强效(Potency)对数缩放系数：每级加值 = logScale × log(level+1) [默认: 1.5]")
                    .defineInRange("potencyLogScale", 1.5, 0.0, 10.0);
            radiusBonusPerLevel = builder
                    .comment("范围(Radius)每级 AoE 半径加成（格） [默认: 0.75]")
                    .defineInRange("radiusBonusPerLevel", 0.75, 0.0, 10.0);
            // Range 0 to 5.
            durationBouncePerLevel = builder
                    .comment("持久(Duration)每级弹跳速度加成（固定加值，约 0.5~1 格额外高度/级） [默认: 0.06]")
                    .defineInRange("durationBouncePerLevel", 0.06, 0.0, 5.0);
            // Closes gale_mace.
            builder.pop();
        }
    }

    /**
     * Settings for the wind charge projectile, built as its own gale_charge section.
     */
    public static class GaleCharge {
        /**
         * Flight speed, bounded 0.1 to 5.0.
         */
        public final ForgeConfigSpec.DoubleValue speed;
        /**
         * Radius of the left-click pull.
         */
        public final ForgeConfigSpec.DoubleValue pullRadius;
        /**
         * Force of the left-click pull.
         */
        public final ForgeConfigSpec.DoubleValue pullStrength;
        /**
         * Radius of the right-click blast.
         */
        public final ForgeConfigSpec.DoubleValue blastRadius;
        /**
         * Knockback force of the right-click blast.
         */
        public final ForgeConfigSpec.DoubleValue blastStrength;
        /**
         * Extra upward push the right-click blast gives the thrower.
         */
        public final ForgeConfigSpec.DoubleValue selfPushY;
        /**
         * Throw cooldown; the default 20 ticks is 1 s.
         */
        public final ForgeConfigSpec.IntValue cooldownTicks;
        /**
         * Despawn age in ticks.
         */
        public final ForgeConfigSpec.IntValue maxLifetime;

        /**
         * Builds gale_charge.
         */
        public GaleCharge(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 烈风弹 ----").push("gale_charge");
            // The lower bound 0.1 keeps the projectile moving.
            speed = builder
                    .comment("弹射物飞行速度 [默认: 1.5]")
                    .defineInRange("speed", 1.5, 0.1, 5.0);
            pullRadius = builder
                    .comment("左键吸引聚怪半径（格） [默认: 5.0]")
                    .defineInRange("pullRadius", 5.0, 1.0, 32.0);
            pullStrength = builder
                    .comment("左键吸引力度 [默认: 0.8]")
                    .defineInRange("pullStrength", 0.8, 0.1, 5.0);
            blastRadius = builder
                    .comment("右键风爆击退半径（格） [默认: 6.0]")
                    .defineInRange("blastRadius", 6.0, 1.0, 32.0);
            blastStrength = builder
                    .comment("右键击退力度 [默认: 1.5]")
                    .defineInRange("blastStrength", 1.5, 0.1, 10.0);
            selfPushY = builder
                    .comment("右键风爆对投掷者自身的额外上推速度 [默认: 1.2]")
                    .defineInRange("selfPushY", 1.2, 0.0, 3.0);
            cooldownTicks = builder
                    .comment("投掷冷却时间（tick，20 tick = 1 秒） [默认: 20 = 1 秒]")
                    .defineInRange("cooldownTicks", 20, 0, 72000);
            // Range 10 to 200 ticks is 0.5 s to 10 s.
            maxLifetime = builder
                    .comment("弹射物最大存活时间（tick，超时自动消失） [默认: 40 = 2 秒]")
                    .defineInRange("maxLifetime", 40, 10, 200);
            // Closes gale_charge.
            builder.pop();
        }
    }

    // ==================== 世界之枢轴（地系二级法杖） ====================

    public static class AxisMundi {
        // 总开关
        public final ForgeConfigSpec.BooleanValue enableEnhance;
        // 逐聚晶
        public final ForgeConfigSpec.BooleanValue ministrousFixedSquad;

        /**
         * Earth Fist focus switch: the single-target hit becomes three staggered punches.
         */
        public final ForgeConfigSpec.BooleanValue earthFistTriplePunch;
        /**
         * Quaking focus switch: twin tremor rings.
         */
        public final ForgeConfigSpec.BooleanValue quakingTwinTremor;
        /**
         * Smack Stone focus switch for a second ground splash.
         */
        public final ForgeConfigSpec.BooleanValue smackStoneShatter;
        /**
         * Scatter focus switch for a ring of mines.
         */
        public final ForgeConfigSpec.BooleanValue scatterRingMines;
        /**
         * Eruption focus switch for a volcano array.
         */
        public final ForgeConfigSpec.BooleanValue eruptionVolcanoArray;
        /**
         * Barricade focus switch for a pivot fort.
         */
        public final ForgeConfigSpec.BooleanValue barricadePivotFort;
        /**
         * Pulverize focus switch for a 5x5x5 ordered chain.
         */
        public final ForgeConfigSpec.BooleanValue pulverizeDeepChain;
        /**
         * Burrowing focus switch for miner-oriented chaining.
         */
        public final ForgeConfigSpec.BooleanValue burrowingMinerFocus;
        /**
         * Sensing focus switch for +1 level and ×1.5 duration.
         */
        public final ForgeConfigSpec.BooleanValue sensingBoost;

        /**
         * Builds axis_mundi; every key here is a boolean that defaults to true.
         */
        public AxisMundi(ForgeConfigSpec.Builder builder) {
            // The section note separates the enhancements it says are implemented from those it
            // marks as placeholders.
            builder.comment(
                    "---- 世界之枢轴（地系二级法杖）逐聚晶增强 ----",
                    "",
                    "总开关与各项增强均默认开启；关闭某项即完全恢复原版行为。",
                    "仅适用于已实现的增强（小兽/撼地/地震），其余项为规划占位，后续逐个落地。"
            ).push("axis_mundi");
            // Master switch; per the section note, turning off any enhancement restores the
            // original behavior.
            enableEnhance = builder
                    .comment("总开关 [默认: true]")
                    .define("enableEnhance", true);

            // Fixed squad of 7 instead of a random 2 to 3.
            ministrousFixedSquad = builder
                    .comment("小兽聚晶：固定召唤 7 只并排成队列（替代随机 2~3 只） [默认: true]")
                    .define("ministrousFixedSquad", true);

            earthFistTriplePunch = builder
                    .comment("撼地聚晶：单体目标改为错时三连贯拳 [默认: true]")
                    .define("earthFistTriplePunch", true);

            quakingTwinTremor = builder
                    .comment("地震聚晶：双子震颤（非潜行叠加内圈共振环；潜行双环致密） [默认: true]")
                    .define("quakingTwinTremor", true);

            smackStoneShatter = builder
                    .comment("猛石聚晶：命中后二次地面溅射（规划占位，需 goety 2.5.57+） [默认: true]")
                    .define("smackStoneShatter", true);

            scatterRingMines = builder
                    .comment("分散聚晶：环形布雷（规划占位） [默认: true]")
                    .define("scatterRingMines", true);

            eruptionVolcanoArray = builder
                    .comment("爆发聚晶：火山列阵（规划占位） [默认: true]")
                    .define("eruptionVolcanoArray", true);

            barricadePivotFort = builder
                    .comment("障碍聚晶：枢轴方阵（规划占位） [默认: true]")
                    .define("barricadePivotFort", true);

            pulverizeDeepChain = builder
                    .comment("瓦解聚晶：5x5x5 有序连锁（规划占位） [默认: true]")
                    .define("pulverizeDeepChain", true);

            burrowingMinerFocus = builder
                    .comment("穿凿聚晶：矿工向（主目标保留时运/精准，连锁过滤矿石，规划占位） [默认: true]")
                    .define("burrowingMinerFocus", true);

            sensingBoost = builder
                    .comment("感应聚晶：等级+1、持续x1.5（规划占位） [默认: true]")
                    .define("sensingBoost", true);

            // Closes axis_mundi, the last section built in this file.
            builder.pop();
        }
    }

}
