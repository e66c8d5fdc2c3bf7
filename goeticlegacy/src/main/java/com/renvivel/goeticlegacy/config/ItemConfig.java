/*
 * Declares the item, enchantment and spell settings as ForgeConfigSpec values, with each nested
 * class owning one config section. Each constructor takes the shared ForgeConfigSpec.Builder,
 * pushes its section path, defines entries with a default and an accepted range or element check,
 * and pops as many levels as it pushed. That way the next section the caller builds starts from
 * the same level. The builder's current path is the only state the constructors share, and the
 * order of define calls sets the order of entries in the generated file. The public final fields
 * are handles whose get() returns the loaded value once the spec is built and the file is read.
 */
package com.renvivel.goeticlegacy.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Holds no state of its own; it only namespaces the section classes, each of which the caller
 * instantiates with the builder.
 */
public class ItemConfig {

    // ==================== 物品配置 ====================

    public static class NightCubeActive {
        /**
         * Accepted from 1 to 100000, default 80. At 80 the clock moves 80 ticks beyond its normal
         * one per game tick, so a 24000-tick day passes in about 24000 / 81 ≈ 296 game ticks,
         * roughly 15 seconds.
         */
        public final ForgeConfigSpec.IntValue overworldTimeFactor;
        /**
         * Acceleration reaches blocks up to this many blocks away, from 1 to 64, default 4.
         */
        public final ForgeConfigSpec.IntValue randTickRadius;
        /**
         * Counted per acceleration round, from 1 to 100. Zero is outside the range, so at least
         * one extra random tick per round is always configured.
         */
        public final ForgeConfigSpec.IntValue randTickBonus;
        /**
         * Upper clamp on the acceleration multiplier. Its minimum of 2 means the ceiling can never
         * be set to a plain 1x rate, and the default is 1000.
         */
        public final ForgeConfigSpec.IntValue timeFlowMaxFactor;
        /**
         * Switch for the entity part of the acceleration, which entityAccelRadius and
         * entityAccelBonus size and strengthen. By its description it covers both training
         * entities and Prisoners.
         */
        public final ForgeConfigSpec.BooleanValue enableEntityAccel;
        public final ForgeConfigSpec.IntValue entityAccelRadius;
        /**
         * Accepted from 1 to 20 extra entity ticks per round. Because 0 is outside the range,
         * turning entity acceleration off has to go through enableEntityAccel rather than through
         * this value.
         */
        public final ForgeConfigSpec.IntValue entityAccelBonus;

        public NightCubeActive(ForgeConfigSpec.Builder builder) {
            // A dotted path passed to push is split into its parts, so this opens night_cube and
            // then time_acceleration inside it. NightCube also pushes night_cube, so both classes
            // write into the same top-level table.
            builder.comment("Time acceleration.", "时间加速").push("night_cube.time_acceleration");

            overworldTimeFactor = builder
                    .comment("Extra world time advanced per game tick.",
                            "每游戏刻额外推进的世界时间。")
                    .defineInRange("overworldTimeFactor", 80, 1, 100000);

            randTickRadius = builder
                    .comment("Random-tick acceleration radius in blocks.",
                            "随机刻加速的作用半径（方块）")
                    .defineInRange("randTickRadius", 4, 1, 64);

            randTickBonus = builder
                    .comment("Extra block random ticks per acceleration round.",
                            "每轮额外触发的方块随机刻次数。")
                    .defineInRange("randTickBonus", 4, 1, 100);
            timeFlowMaxFactor = builder
                    .comment("时间加速倍率上限（clamp 上界） [默认: 1000]")
                    .defineInRange("timeFlowMaxFactor", 1000, 2, 100000);

            enableEntityAccel = builder
                    .comment("Enable entity acceleration for training and mining.",
                            "是否启用实体加速（训练 + 挖矿）")
                    .define("enableEntityAccel", true);

            entityAccelRadius = builder
                    .comment("Entity acceleration search radius in blocks, covering training entities and Prisoners.",
                            "实体加速的搜索半径（方块），影响范围内的训练实体和囚犯")
                    .defineInRange("entityAccelRadius", 16, 1, 64);

            entityAccelBonus = builder
                    .comment("Extra entity ticks per acceleration round.",
                            "每轮加速额外执行的实体刻数。")
                    .defineInRange("entityAccelBonus", 1, 1, 20);

            // 路径 night_cube.time_acceleration 压入了两层
            builder.pop(2);
        }
    }

    public static class UnholyScroll {
        /**
         * When true, the number of installed spells replaces maxSpells as the capacity, so
         * maxSpells only matters after this is set to false.
         */
        public final ForgeConfigSpec.BooleanValue enableAutoMaxSpells;
        /**
         * Accepted from 1 to 10000. The default of 300 only takes effect with enableAutoMaxSpells
         * off.
         */
        public final ForgeConfigSpec.IntValue maxSpells;
        /**
         * Stored as a fraction of one: the default 1.4 is a 140% ceiling on the luck and magic
         * damage gain, and anything from 0 to 100 is accepted.
         */
        public final ForgeConfigSpec.DoubleValue luckBonusCoefficient;
        /**
         * Saturation value for the spell-school Potency gain, accepted from 0 to 10. The default
         * 3.0 is the level the gain levels off at, not a per-school step.
         */
        public final ForgeConfigSpec.DoubleValue potencyCoefficient;
        /**
         * The range of 0 to 1 makes this a fraction of the soul cost. With 0.5 the per-school
         * discount levels off at half.
         */
        public final ForgeConfigSpec.DoubleValue discountCoefficient;
        /**
         * Overall ceiling on the soul-cost discount. With 0.3, a spell costing 100 souls can be
         * brought down to 70 at most by this discount.
         */
        public final ForgeConfigSpec.DoubleValue soulDiscountCoefficient;
        /**
         * Works the same way as soulDiscountCoefficient but for cast time. With 0.2, a 40-tick
         * cast can be shortened to 32 ticks at most.
         */
        public final ForgeConfigSpec.DoubleValue castTimeDiscountCoefficient;

        public UnholyScroll(ForgeConfigSpec.Builder builder) {
            builder.comment("Unholy Scroll.", "不洁秘卷").push("unholy_scroll");

            enableAutoMaxSpells = builder
                    .comment("Use the installed spell count as capacity; ignores the manual limit when enabled.",
                            "自动以已安装法术数量作为可记录上限；开启后忽略手动上限。")
                    .define("enableAutoMaxSpells", true);

            maxSpells = builder
                    .comment("Maximum recorded spells with automatic capacity disabled.",
                            "关闭自动上限后，秘卷可记录的最大法术数量。")
                    .defineInRange("maxSpells", 300, 1, 10000);

            luckBonusCoefficient = builder
                    .comment("Maximum luck/magic damage gain coefficient; 1.4 means 140%.",
                            "幸运/魔法伤害最大增益系数")
                    .defineInRange("luckBonusCoefficient", 1.4, 0.0, 100.0);

            potencyCoefficient = builder
                    .comment("Spell-school Potency saturation limit.",
                            "法术流派强效增益的饱和值。")
                    .defineInRange("potencyCoefficient", 3.0, 0.0, 10.0);

            discountCoefficient = builder
                    .comment("Spell-school soul-cost discount saturation limit.",
                            "法术流派灵魂消耗折扣的饱和值。")
                    .defineInRange("discountCoefficient", 0.5, 0.0, 1.0);

            soulDiscountCoefficient = builder
                    .comment("Maximum total soul-cost discount fraction.",
                            "总灵魂消耗的最大折扣比例。")
                    .defineInRange("soulDiscountCoefficient", 0.3, 0.0, 1.0);

            castTimeDiscountCoefficient = builder
                    .comment("Maximum total cast-time discount fraction.",
                            "总施法时长的最大折扣比例。")
                    .defineInRange("castTimeDiscountCoefficient", 0.2, 0.0, 1.0);

            builder.pop();
        }
    }

    /**
     * Mixes static world-time thresholds, which are compile-time constants and not part of the
     * config file, with per-instance spec values defined under night_cube.
     */
    public static class NightCube {
        /** 夜晚与午夜的时间阈值（世界时间刻） */
        public static final long nightStart    = 13000L;
        /**
         * World time of day runs on a 24000-tick cycle. With these bounds night covers 13000 to
         * 23000, which is 10000 ticks, and midnight is the 1000-tick window from 17500 to 18500,
         * centred on 18000 and inside that night.
         */
        public static final long nightEnd      = 23000L;
        /**
         * Unlike the fields below, these four cannot be changed from the config file; being static
         * constants, any change has to be made in code.
         */
        public static final long midnightStart = 17500L;
        public static final long midnightEnd   = 18500L;

        /**
         * Added to the passive magic damage multiplier. The default 0.05 is +5%, and values from 0
         * to 10 are accepted.
         */
        public final ForgeConfigSpec.DoubleValue magicDamageBonus;
        /**
         * Full-moon value of the night final-damage bonus. Per its description it is scaled by
         * moon phase, so 0.10 is the peak reached at full moon, and it applies to players and
         * servants alike.
         */
        public final ForgeConfigSpec.DoubleValue finalDamageMultiplier;

        /** 主动技能：非主世界假夜晚持续游戏刻 */
        public final ForgeConfigSpec.IntValue fakeNightDurationTicks;
        /** 主动技能：冷却时间（游戏刻） */
        public final ForgeConfigSpec.IntValue cooldownTicks;
        /** 暗夜立方：总页数（每页3个功能槽） */
        public final ForgeConfigSpec.IntValue maxPages;
        /** 暗夜立方：新建立方的初始解锁槽数；超过总容量的部分忽略 */
        public final ForgeConfigSpec.IntValue initialUnlockedSlots;
        /** 巫妖玩家额外开放的功能槽数（0=关闭，1~10） */
        public final ForgeConfigSpec.IntValue lichExtraSlots;

        /**
         * 新月效果全局开关。
         * 关闭后不给予隐身（不破坏效果列表，无装备闪烁问题）。
         */
        public final ForgeConfigSpec.BooleanValue enableMoonInvisibility;
        /**
         * Declared with a wildcard element type because ForgeConfigSpec.Builder.defineList returns
         * ConfigValue<List<? extends T>>, so callers read Strings from it without a cast.
         */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> flightProtectionBlacklist;

        /**
         * Entries are defined in a different order from the field declarations. The file follows
         * the define calls, so lichExtraSlots is written first.
         */
        public NightCube(ForgeConfigSpec.Builder builder) {
            builder.comment("Night Cube.", "暗夜立方").push("night_cube");

            // Accepted from 0 to 10, default 1. At 0 lich players get no extra slots.
            lichExtraSlots = builder
                    .comment("Extra functional slots for lich players; 0 disables.",
                            "巫妖玩家额外功能槽位；0关闭。")
                    .defineInRange("lichExtraSlots", 1, 0, 10);

            magicDamageBonus = builder
                    .comment("Passive magic damage multiplier addition.",
                            "常驻魔法伤害乘数加成")
                    .defineInRange("magicDamageBonus", 0.05, 0.0, 10.0);

            finalDamageMultiplier = builder
                    .comment("Night final-damage bonus at full moon, applied to players and servants and scaled by moon phase.",
                            "满月时的最终伤害加成比例；按月相缩放，对玩家和仆从生效。")
                    .defineInRange("finalDamageMultiplier", 0.10, 0.0, 10.0);

            // 1200 ticks is 60 seconds at 20 ticks per second. The ceiling of 72000 ticks is one
            // hour.
            fakeNightDurationTicks = builder
                    .comment("Active false-night window outside the overworld, in game ticks.",
                            "非主世界激活「假夜晚」状态时长（ticks）")
                    .defineInRange("fakeNightDurationTicks", 1200, 1, 72000);

            // Default 3600 ticks is 3 minutes. 0 is accepted, and the upper bound is
            // Integer.MAX_VALUE, so any non-negative int fits.
            cooldownTicks = builder
                    .comment("Active ability cooldown in game ticks.",
                            "主动技能冷却时间（ticks）")
                    .defineInRange("cooldownTicks", 3600, 0, Integer.MAX_VALUE);

            // Each page holds three functional slots, so the default of 3 pages gives 9 slots and
            // the maximum of 6 gives 18. Per the description, lowering the value returns items
            // past the new end the next time the menu opens.
            maxPages = builder
                    .comment("Night Cube pages (3 functional slots per page); "
                            + "shrinking returns overflow items when the menu next opens.",
                            "暗夜立方页数，每页3个功能槽；缩容后的越界物品在下次打开界面时返还。")
                    .defineInRange("maxPages", 3, 1, 6);

            // The default of 0 makes a new cube start with every slot locked until a sacrifice.
            // The cap of 60 is above the 18 slots that six pages hold; per the description the
            // surplus is ignored and existing cubes keep their state.
            initialUnlockedSlots = builder
                    .comment("Initially unlocked slots for new Night Cubes; "
                            + "0 requires sacrifice first. Slots beyond total capacity are ignored.",
                            "新建暗夜立方的初始解锁槽数；0表示须先献祭解锁。超过总容量的部分忽略，已有立方不受影响。")
                    .defineInRange("initialUnlockedSlots", 0, 0, 60);

            // Read as a plain boolean. Turning it off only stops invisibility from being granted
            // during a new moon.
            enableMoonInvisibility = builder
                    .comment("Grant invisibility during a new moon; disabling prevents equipment flicker from this effect.",
                            "新月时给予隐身效果；关闭可避免此效果引起的装备闪烁。")
                    .define("enableMoonInvisibility", true);

            // The element check accepts an entry only if it is a String containing a colon
            // somewhere. "mod:item" passes, while "item" or an unquoted number fails.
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

            builder.pop();
        }
    }

    public static class JadeAmulet {
        /**
         * Added to the magic damage multiplier, so 0.15 is +15%; values from 0 to 10 are accepted.
         */
        public final ForgeConfigSpec.DoubleValue magicDamageMultiplier;
        /**
         * Chance per tomb loot chest; 0.05 is a 1 in 20 chance. The 0 to 1 range keeps it a valid
         * probability.
         */
        public final ForgeConfigSpec.DoubleValue lootChance;

        public JadeAmulet(ForgeConfigSpec.Builder builder) {
            builder.comment("Jade Pendant.", "玉佩").push("jade_amulet");

            magicDamageMultiplier = builder
                    .comment("Magic damage multiplier addition.",
                            "魔法伤害乘数加成")
                    .defineInRange("magicDamageMultiplier", 0.15, 0.0, 10.0);

            lootChance = builder
                    .comment("Jade pendant probability in tomb loot chests, from 0 to 1.",
                            "墓穴战利品箱中出现玉佩的概率（0.0~1.0）")
                    .defineInRange("lootChance", 0.05, 0.0, 1.0);

            builder.pop();
        }
    }

    public static class JadeAttunement {
        /**
         * Percent per luck point, not a fraction. The default 4.0 gives a servant +20% attack
         * damage at 5 luck.
         */
        public final ForgeConfigSpec.DoubleValue luckDamagePercentPerPoint;
        /**
         * Counts curses the same way as luck points: three curses at 4.0 give +12%.
         */
        public final ForgeConfigSpec.DoubleValue curseDamagePercentPerCurse;
        /**
         * Scales both the Yin and Yang bonuses when both are inherited. With 0.5, the 20% luck
         * bonus from 5 luck becomes 10%.
         */
        public final ForgeConfigSpec.DoubleValue confluentMultiplier;
        /**
         * A ratio, not a percent. 1.0 passes an accessory's attack damage bonus to servants
         * unchanged, 0.5 passes half, and values up to 100 are accepted.
         */
        public final ForgeConfigSpec.DoubleValue attackDamageToServantRatio;
        /**
         * Same ratio form as attackDamageToServantRatio, applied to maximum-health bonuses. With
         * 1.0, an accessory's +4 maximum health gives servants +4.
         */
        public final ForgeConfigSpec.DoubleValue maxHealthToServantRatio;

        public JadeAttunement(ForgeConfigSpec.Builder builder) {
            builder.comment("Yin/Yang jade pendants.", "阴阳玉佩").push("jade_attunement");

            luckDamagePercentPerPoint = builder
                    .comment("Yang pendant servant attack damage bonus in percent per luck point.",
                            "阳玉：每 1 点幸运值提供的仆从攻击伤害加成百分比")
                    .defineInRange("luckDamagePercentPerPoint", 4.0, 0.0, 100.0);

            curseDamagePercentPerCurse = builder
                    .comment("Yin pendant servant attack damage bonus in percent per curse.",
                            "阴玉：每 1 点诅咒数提供的仆从攻击伤害加成百分比")
                    .defineInRange("curseDamagePercentPerCurse", 4.0, 0.0, 100.0);

            confluentMultiplier = builder
                    .comment("Scale when inheriting both Yin and Yang abilities; 0.5 halves them.",
                            "阴阳玉：同时继承阴玉阳玉能力时的数值系数")
                    .defineInRange("confluentMultiplier", 0.5, 0.0, 10.0);

            attackDamageToServantRatio = builder
                    .comment("Fraction of accessory attack damage bonuses inherited as servant attack damage.",
                            "阴阳玉：饰品攻击伤害加成转化为仆从攻击伤害的继承比例")
                    .defineInRange("attackDamageToServantRatio", 1.0, 0.0, 100.0);

            maxHealthToServantRatio = builder
                    .comment("Fraction of accessory maximum-health bonuses inherited as servant maximum health.",
                            "阴阳玉：饰品最大生命值加成转化为仆从最大生命值的继承比例")
                    .defineInRange("maxHealthToServantRatio", 1.0, 0.0, 100.0);

            builder.pop();
        }
    }

    public static class SculkHeart {
        public final ForgeConfigSpec.DoubleValue sonicBoomBaseDamage;
        /**
         * Added to sonicBoomBaseDamage once per Potency level. With the defaults 10.0 and 2.0,
         * Potency level 3 gives 10 + 3 × 2 = 16.
         */
        public final ForgeConfigSpec.DoubleValue sonicBoomPotencyPerLevel;
        /**
         * Measured in whole blocks, from 1 to 64, default 15.
         */
        public final ForgeConfigSpec.IntValue sonicBoomRange;
        public final ForgeConfigSpec.DoubleValue unarmedDamageBonus;
        /**
         * A percentage, not a fraction: the default 1.0 means at most 1% of soul energy per kill.
         */
        public final ForgeConfigSpec.DoubleValue soulGainPercent;
        /**
         * With 7, an experience value of 20 spreads floor(20 / 7) = 2, and a value of 3 gives 0,
         * which the minimum raises to 1. The range starts at 1, so zero cannot be configured as
         * the divisor.
         */
        public final ForgeConfigSpec.IntValue sculkXpDivisor;
        /**
         * Boolean switch for summoning a Warden on death. summonWardenChance holds the separate
         * probability, from 0 to 1.
         */
        public final ForgeConfigSpec.BooleanValue summonWardenOnDeath;
        public final ForgeConfigSpec.DoubleValue summonWardenChance;
        /**
         * Lifetime of the summoned Warden. 2400 ticks is 2 minutes, with 100 ticks (5 seconds) as
         * the shortest and 72000 ticks (one hour) as the longest.
         */
        public final ForgeConfigSpec.IntValue wardenDespawnTicks;
        /**
         * Chance per ancient-city loot chest; 0.05 is 5%.
         */
        public final ForgeConfigSpec.DoubleValue lootChance;

        public SculkHeart(ForgeConfigSpec.Builder builder) {
            builder.comment("Sculk Heart.", "幽匿之心").push("sculk_heart");

            sonicBoomBaseDamage = builder
                    .comment("Base sonic damage.", "音波基础伤害")
                    .defineInRange("sonicBoomBaseDamage", 10.0, 0.0, 100.0);

            sonicBoomPotencyPerLevel = builder
                    .comment("Base sonic damage added per Potency level.",
                            "每级 Potency 增加的基础伤害")
                    .defineInRange("sonicBoomPotencyPerLevel", 2.0, 0.0, 50.0);

            sonicBoomRange = builder
                    .comment("Sonic range in blocks.", "音波射程（格）")
                    .defineInRange("sonicBoomRange", 15, 1, 64);

            unarmedDamageBonus = builder
                    .comment("Flat unarmed damage addition.",
                            "空手伤害加成（固定值）")
                    .defineInRange("unarmedDamageBonus", 8.0, 0.0, 50.0);

            soulGainPercent = builder
                    .comment("Maximum soul-energy percentage gained per kill.",
                            "每次击杀获得的最大灵魂能量百分比")
                    .defineInRange("soulGainPercent", 1.0, 0.0, 100.0);

            sculkXpDivisor = builder
                    .comment("Experience-to-spread divisor; spread = floor(experience / divisor), with a minimum of 1.",
                            "经验值转化为扩散量的除数，扩散量 = 经验 / 除数（向下取整，最少 1）")
                    .defineInRange("sculkXpDivisor", 7, 1, 1000);

            summonWardenOnDeath = builder
                    .comment("Summon a Warden on death.", "死后是否召唤监守者")
                    .define("summonWardenOnDeath", true);
            summonWardenChance = builder
                    .comment("仆从死亡时召唤监守者的概率 [默认: 0.05]")
                    .defineInRange("summonWardenChance", 0.05, 0.0, 1.0);

            lootChance = builder
                    .comment("Sculk Heart probability in ancient-city loot chests, from 0 to 1.",
                            "远古城市战利品箱中出现幽匿之心的概率（0.0~1.0）")
                    .defineInRange("lootChance", 0.05, 0.0, 1.0);

            // Defined after lootChance even though the field is declared before it, so in the file
            // this entry follows lootChance.
            wardenDespawnTicks = builder
                    .comment("Summoned Warden lifetime in game ticks.",
                            "召唤的监守者消失时间（tick）")
                    .defineInRange("wardenDespawnTicks", 2400, 100, 72000);

            builder.pop();
        }
    }

    public static class RubyRing {
        /**
         * Ticks removed from the invulnerability window after a magic hit. It is stored as a
         * double, so fractional ticks such as 2.5 are accepted.
         */
        public final ForgeConfigSpec.DoubleValue magicInvulReduction;

        public RubyRing(ForgeConfigSpec.Builder builder) {
            builder.comment("Ruby Ring.", "红宝石戒指").push("ruby_ring");

            magicInvulReduction = builder
                    .comment("Magic invulnerability-frame reduction in ticks.",
                            "魔法攻击无敌帧削减量，单位游戏刻。")
                    .defineInRange("magicInvulReduction", 5.0, 0.0, 100.0);

            builder.pop();
        }
    }

    public static class WildBiomeStaffConfig {
        /** 录入消耗灵魂能量 */
        public final ForgeConfigSpec.IntValue recordSoulCost;
        /** 转化消耗灵魂能量 */
        public final ForgeConfigSpec.IntValue convertSoulCost;

        public WildBiomeStaffConfig(ForgeConfigSpec.Builder builder) {
            builder.comment("Wildlands Staff.", "荒域之杖").push("wild_biome_staff");
            // Both costs accept 0 to 10000, and 0 makes that mode free. CONVERT defaults to ten
            // times RECORD: 500 against 50.
            recordSoulCost = builder
                    .comment("Soul cost in RECORD mode.", "RECORD 模式消耗灵魂能量")
                    .defineInRange("recordSoulCost", 50, 0, 10000);
            convertSoulCost = builder
                    .comment("Soul cost in CONVERT mode.", "CONVERT 模式消耗灵魂能量")
                    .defineInRange("convertSoulCost", 500, 0, 10000);
            builder.pop();
        }
    }

    // =========================================================
    //  附魔配置
    // =========================================================

    public static class BreakingStance {
        /** 每级破势对所有仆从提供的无敌帧削减量（游戏刻） */
        public final ForgeConfigSpec.DoubleValue bonusPerLevel;
        /**
         * Per-piece cap on the counted level. A piece at level 20 counts as 15, giving 15 × 0.5 =
         * 7.5 ticks, and two such pieces add up to 15 ticks.
         */
        public final ForgeConfigSpec.IntValue    maxPerItemLevel;

        public BreakingStance(ForgeConfigSpec.Builder builder) {
            builder.comment("Breach enchantment.", "破势").push("breaking_stance");

            bonusPerLevel = builder
                    .comment("Servant invulnerability-frame reduction per enchantment level, in game ticks.",
                            "每级附魔提供的仆从无敌帧削减加成，单位游戏刻。")
                    .defineInRange("bonusPerLevel", 0.5, 0.0, 100.0);

            maxPerItemLevel = builder
                    .comment("Maximum enchantment level counted per equipment piece; "
                            + "levels from multiple pieces still add.",
                            "单件装备计入的附魔等级上限；多件装备等级仍相加。")
                    .defineInRange("maxPerItemLevel", 15, 1, 255);

            builder.pop();
        }
    }

    public static class Bulwark {
        /** 戍卫附魔减伤比例上限（0.05~0.95），默认 0.60 */
        public final ForgeConfigSpec.DoubleValue bulwarkMaxReduction;

        /** 减伤收益达到上限一半时所需的戍卫总附魔级数；值越大越晚饱和 */
        public final ForgeConfigSpec.DoubleValue bulwarkHalfLevel;

        public Bulwark(ForgeConfigSpec.Builder builder) {
            builder.comment("Garrison enchantment.", "戍卫").push("bulwark");

            // Accepted only between 0.05 and 0.95, so the reduction ceiling is never zero and
            // never full immunity. The default 0.60 caps the reduction at 60%.
            bulwarkMaxReduction = builder
                    .comment("Maximum Bulwark damage-reduction fraction.", "戍卫减伤比例上限。")
                    .defineInRange("bulwarkMaxReduction", 0.60, 0.05, 0.95);

            // By its description, at a total level equal to this value the reduction is half the
            // ceiling: with 10.0 and 0.60, ten total levels give 0.30. The minimum of 1.0 keeps
            // the half-point at one level or more.
            bulwarkHalfLevel = builder
                    .comment("Total Garrison level needed for half the damage-reduction ceiling; "
                            + "higher values delay saturation.",
                            "达到戍卫减伤上限一半所需的总等级；越大越晚饱和。")
                    .defineInRange("bulwarkHalfLevel", 10.0, 1.0, 1000.0);

            builder.pop();
        }
    }

    public static class WandPower {
        /** 每级附魔对施法者伤害倍率的加成（0.05 = +5%） */
        public final ForgeConfigSpec.DoubleValue magicDamageBonusPerLevel;

        /**
         * Same per-piece cap as breaking_stance. A level 20 piece counts as 15, worth 15 × 0.05 =
         * 0.75 extra multiplier, and levels from several pieces still add together.
         */
        public final ForgeConfigSpec.IntValue maxPerItemLevel;

        public WandPower(ForgeConfigSpec.Builder builder) {
            builder.comment("Spell Amplification enchantment.", "咒术增幅").push("wand_power");

            magicDamageBonusPerLevel = builder
                    .comment("Magic damage multiplier addition per enchantment level.", "每级附魔提供的魔法伤害乘数加成")
                    .defineInRange("magicDamageBonusPerLevel", 0.05, 0.0, 10.0);

            maxPerItemLevel = builder
                    .comment("Maximum enchantment level counted per equipment piece; "
                            + "levels from multiple pieces still add.",
                            "单件装备计入的附魔等级上限；多件装备等级仍相加。")
                    .defineInRange("maxPerItemLevel", 15, 1, 255);

            builder.pop();
        }
    }

    public static class InvulReduction {
        /** 无敌帧削减跳过条件：任一手武器带有破妄附魔时跳过仆从攻击无敌帧削减 */
        public final ForgeConfigSpec.BooleanValue skipWhenRealityPiercer;

        public InvulReduction(ForgeConfigSpec.Builder builder) {
            builder.comment("Conditions for skipping invulnerability-frame reduction.", "无敌帧削减跳过条件")
                   .push("invul_reduction");
            // Default true. By its description the check depends on goety_revelation being
            // installed and only affects servant attacks; spell invulnerability-frame reduction
            // still applies.
            skipWhenRealityPiercer = builder
                    .comment("Skip servant invulnerability-frame reduction when either held weapon has "
                            + "goety_revelation:reality_piercer. Spell-frame reduction still applies.",
                            "任一手武器带有破妄附魔时，跳过仆从攻击无敌帧削减；须安装goety_revelation。"
                            + "不影响法术无敌帧削减。")
                    .define("skipWhenRealityPiercer", true);
            builder.pop();
        }
    }

    public static class OminousCrystal {
        /** 攻击伤害词条可选值        格式："multiply:0.05" / "add:1.0"（至少"multiply:"/"add:"） */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> attackDamageOptions;

        /** 攻击速度词条可选值，格式同攻击伤害；每颗水晶只能选攻击伤害与攻击速度中的一种。 */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> attackSpeedOptions;

        /** 耐久度削减可选值              格式：0.05 = -5%，0.10 = -10%（小数，须在 0 与 1 之间） */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> durabilityReductionOptions;

        /** 魔法伤害词条可选值（仅法杖）  格式："0.05" 表示 +5%（综合系数，不分运算类型） */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> magicDamageOptions;

        /** 强效词条可选值（法杖专属）    格式："1.0" 等 */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> potencyOptions;

        public OminousCrystal(ForgeConfigSpec.Builder builder) {
            // By their descriptions, each list in this section is a pool that one value is drawn
            // from at random. The element checks differ from list to list.
            builder.comment("Crystal rolls: multiply:x adds a fractional bonus; add:x adds a flat bonus. "
                            + "One operation per stat per crystal.",
                            "水晶词条：multiply:x为比例加成，add:x为固定加值；单颗水晶的同一属性只采用一种运算。")
                   .push("ominous_crystal");
            // The predicate only tests the prefix. "multiply:0.10" and "add:1.5" pass, while a
            // bare "1.5" or "mult:0.1" fails.
            attackDamageOptions = builder
                    .comment("Random attack-damage option list; multiply:x is a multiplier addition and add:x is a flat addition.",
                            "攻击伤害加成可选值列表，随机从中选取一个")
                    .defineList("attackDamageOptions",
                            List.of("multiply:0.05", "multiply:0.10", "add:1.0", "add:1.5"),
                            e -> e instanceof String s
                                    && (s.startsWith("multiply:") || s.startsWith("add:")));

            // Uses the same prefix check as attackDamageOptions. Its flat defaults, 0.1 and 0.2,
            // are smaller than the attack-damage ones, 1.0 and 1.5.
            attackSpeedOptions = builder
                    .comment("Random attack-speed options use the same format; mutually exclusive with attack damage on one crystal.",
                            "攻击速度加成可选值列表，格式同攻击伤害。与攻击伤害互斥，同一水晶二选一")
                    .defineList("attackSpeedOptions",
                            List.of("multiply:0.05", "multiply:0.10", "add:0.1", "add:0.2"),
                            e -> e instanceof String s
                                    && (s.startsWith("multiply:") || s.startsWith("add:")));

            // Each element must be a String that parses to a number strictly between 0 and 1.
            // "0.20" passes, while "0", "1", "-0.1" and "abc" fail; "abc" fails through the caught
            // NumberFormatException.
            durabilityReductionOptions = builder
                    .comment("Random durability reduction fractions; 0.05 means a 5% reduction.",
                            "耐久度削减百分比可选值列表（小数，如 0.05 = -5%），随机从中选取一个")
                    .defineList("durabilityReductionOptions",
                            List.of("0.15", "0.20", "0.25"),
                            e -> {
                                if (e instanceof String s) {
                                    // Both bounds are exclusive, so 1.0, a full reduction, is
                                    // rejected along with 0.
                                    try { double v = Double.parseDouble(s); return v > 0 && v < 1; }
                                    catch (NumberFormatException ex) { return false; }
                                }
                                // Elements that are not Strings, such as a number written without
                                // quotes in the file, are rejected here.
                                return false;
                            });

            // Same strict check as durabilityReductionOptions: a String that parses to a number
            // strictly between 0 and 1.
            magicDamageOptions = builder
                    .comment("Random spell-damage multiplier additions; wand weapons only.",
                            "随机选取的法术伤害倍率加值，仅法杖类武器生效。")
                    .defineList("magicDamageOptions",
                            List.of("0.15", "0.10", "0.05"),
                            e -> {
                                if (e instanceof String s) {
                                    try { double v = Double.parseDouble(s); return v > 0 && v < 1; }
                                    catch (NumberFormatException ex) { return false; }
                                }
                                return false;
                            });

            // Only the lower bound is checked here, so values of 1 or more such as "1.0" or "2.5"
            // pass, while "0" and negative values fail.
            potencyOptions = builder
                    .comment("Random Potency additions for wand weapons; mutually exclusive with spell damage on one crystal.",
                            "法杖类武器随机选取的强效加值；单颗水晶内与法术伤害词条互斥。")
                    .defineList("potencyOptions",
                            List.of("0.5", "1.0"),
                            e -> {
                                if (e instanceof String s) {
                                    try { double v = Double.parseDouble(s); return v > 0; }
                                    catch (NumberFormatException ex) { return false; }
                                }
                                return false;
                            });
            builder.pop();
        }
    }

    // ==================== 风羽扇配置 ====================

    public static class GaleFan {
        /** 龙卷风强效 增益（基础为 0） */
        public final ForgeConfigSpec.IntValue cyclonePotency;

        /** 龙卷风持续时间 增益（tick，基础为 600 = 30s） */
        public final ForgeConfigSpec.IntValue cycloneDuration;

        /** 空中施法时的上升初速度 Y 分量 */
        public final ForgeConfigSpec.DoubleValue riseVelocity;

        /** 冷却时间（游戏刻，20 tick = 1 秒） */
        public final ForgeConfigSpec.IntValue cooldownTicks;

        public GaleFan(ForgeConfigSpec.Builder builder) {
            builder.comment("Gale Plume Fan.", "烈风羽扇").push("gale_plume_fan");

            // Added on top of the cyclone's base Potency of 0, so the default gives a Potency of
            // 4.
            cyclonePotency = builder
                    .comment("Cyclone Potency addition above the base of 0.",
                            "龙卷风强效 增益（基础为 0）")
                    .defineInRange("cyclonePotency", 4, 0, 100);

            // Added to the 600-tick base: the default 300 gives 900 ticks, which is 45 seconds.
            cycloneDuration = builder
                    .comment("Cyclone active lifetime addition in ticks above the base of 600.",
                            "龙卷风持续时间 增益（tick，基础 600）")
                    .defineInRange("cycloneDuration", 300, 0, 72000);

            // Y component of the initial velocity, applied only when casting in midair; values
            // from 0 to 10.0 are accepted.
            riseVelocity = builder
                    .comment("Initial upward Y velocity when casting in midair.",
                            "悬空施法时的上升初速度 Y 分量")
                    .defineInRange("riseVelocity", 2.2, 0.0, 10.0);

            // 100 ticks is 5 seconds, and 0 removes the cooldown.
            cooldownTicks = builder
                    .comment("Ability cooldown in game ticks.",
                            "施法冷却时间（tick，20 tick = 1 秒）")
                    .defineInRange("cooldownTicks", 100, 0, 72000);

            builder.pop();
        }
    }

    public static class GalesWake {
        /** 大招连斩、终结斩与裂隙脉冲附带的真实伤害占该段原始伤害的比例；为 0 则不附加 */
        public final ForgeConfigSpec.DoubleValue ultimateTrueDamageRatio;

        public GalesWake(ForgeConfigSpec.Builder builder) {
            builder.comment("Gale's Wake.", "玉影凌风").push("gales_wake");

            // Fraction of each segment's own damage added as true damage. At 0.25 a slash dealing
            // 20 adds 5, and 0 turns the extra damage off.
            ultimateTrueDamageRatio = builder
                    .comment("True-damage fraction added to ultimate slashes, finisher and rift pulses, "
                            + "based on each segment's original damage; zero disables it.",
                            "大招连斩、终结斩和裂隙脉冲追加的真实伤害比例，基于该段原始伤害；0关闭")
                    .defineInRange("ultimateTrueDamageRatio", 0.25, 0.0, 1.0);

            builder.pop();
        }
    }

    // ==================== 烈风弹配置 ====================

    public static class GaleCharge {
        /** 左键吸引聚怪半径（格） */
        public final ForgeConfigSpec.DoubleValue pullRadius;

        /** 左键吸引力度 */
        public final ForgeConfigSpec.DoubleValue pullStrength;

        /** 右键风爆击退半径（格） */
        public final ForgeConfigSpec.DoubleValue blastRadius;

        /** 右键击退强度 */
        public final ForgeConfigSpec.DoubleValue blastStrength;

        /** 右键风爆对投掷者自身的额外上推速度 */
        public final ForgeConfigSpec.DoubleValue selfPushY;

        /** 冷却时间（游戏刻，20 tick = 1 秒） */
        public final ForgeConfigSpec.IntValue cooldownTicks;

        public GaleCharge(ForgeConfigSpec.Builder builder) {
            builder.comment("Gale Charge.", "烈风弹").push("gale_charge");

            // Left-click and right-click use separate radii and strengths. The pull radius accepts
            // 1 to 32 blocks.
            pullRadius = builder
                    .comment("Left-click pulling radius in blocks.", "左键吸引聚怪半径（格）")
                    .defineInRange("pullRadius", 5.0, 1.0, 32.0);

            pullStrength = builder
                    .comment("Left-click pull strength.", "左键吸引力度")
                    .defineInRange("pullStrength", 0.8, 0.1, 5.0);

            blastRadius = builder
                    .comment("Right-click wind-burst knockback radius in blocks.", "右键风爆击退半径（格）")
                    .defineInRange("blastRadius", 6.0, 1.0, 32.0);

            blastStrength = builder
                    .comment("Right-click knockback strength.", "右键击退力度")
                    .defineInRange("blastStrength", 1.5, 0.1, 10.0);

            // Upward speed for the thrower only, from 0 to 3. At 0 the burst adds no upward push.
            selfPushY = builder
                    .comment("Additional upward velocity applied to the thrower by the right-click burst.",
                            "右键风爆对投掷者自身的额外上推速度")
                    .defineInRange("selfPushY", 1.2, 0.0, 3.0);

            // 20 ticks is one second between throws.
            cooldownTicks = builder
                    .comment("Throw cooldown in game ticks.", "投掷冷却时间（tick，20 tick = 1 秒）")
                    .defineInRange("cooldownTicks", 20, 0, 72000);

            builder.pop();
        }
    }

    // ==================== 烈风重锤配置 ====================

    public static class GaleMace {
        /** 重击时每格摔落距离增加的伤害 */
        public final ForgeConfigSpec.DoubleValue smashDamagePerBlock;

        /** 范围牵引基础半径（格） */
        public final ForgeConfigSpec.DoubleValue aoeRadiusBase;

        /** 范围牵引半径上限（格） */
        public final ForgeConfigSpec.DoubleValue aoeRadiusMax;

        /** 范围牵引基础力度 */
        public final ForgeConfigSpec.DoubleValue aoeKnockbackBase;

        /** 重击后向上弹起速度系数（随摔落距离增大） */
        public final ForgeConfigSpec.DoubleValue bounceFactor;

        public GaleMace(ForgeConfigSpec.Builder builder) {
            builder.comment("Gale Mace.", "烈风重锤").push("gale_mace");

            // Multiplied by the blocks fallen: a 5-block fall adds 5 × 3.0 = 15 damage with the
            // default.
            smashDamagePerBlock = builder
                    .comment("Additional smash damage per block fallen.", "重击时，每格摔落距离增加的伤害。")
                    .defineInRange("smashDamagePerBlock", 3.0, 0.0, 50.0);

            // Together with aoeRadiusMax, this bounds the pull area: by the defaults it starts at
            // 4 blocks and can reach 8.
            aoeRadiusBase = builder
                    .comment("Base area-pull radius, in blocks.", "范围牵引的基础半径，单位格。")
                    .defineInRange("aoeRadiusBase", 4.0, 0.0, 16.0);

            aoeRadiusMax = builder
                    .comment("Maximum area-pull radius, in blocks.", "范围牵引的半径上限，单位格。")
                    .defineInRange("aoeRadiusMax", 8.0, 0.0, 32.0);

            aoeKnockbackBase = builder
                    .comment("Base area-pull strength.", "范围牵引的基础力度。")
                    .defineInRange("aoeKnockbackBase", 0.45, 0.0, 5.0);

            // By its description this coefficient is scaled by fall distance, and 0 gives no
            // rebound.
            bounceFactor = builder
                    .comment("Upward rebound-speed coefficient after a smash, scaled by fall distance.",
                            "重击后的向上弹起速度系数，随摔落距离增大。")
                    .defineInRange("bounceFactor", 0.25, 0.0, 3.0);

            builder.pop();
        }
    }

    // =========================================================
    //  地卜法术：几何之轴增强
    // =========================================================

    public static class AxisMundi {
        /**
         * The file key is axisEnhancementsEnabled, not the field name. Renaming the field leaves
         * existing files untouched, but editing the key string makes the spec read a different
         * entry.
         */
        public final ForgeConfigSpec.BooleanValue enableEnhance;

        public final ForgeConfigSpec.BooleanValue ministrousFixedSquad;
        public final ForgeConfigSpec.BooleanValue    earthFistTriplePunch;
        public final ForgeConfigSpec.BooleanValue    earthFistBreakBlocks;
        public final ForgeConfigSpec.BooleanValue    quakingTwinTremor;
        public final ForgeConfigSpec.BooleanValue    smackStoneShatter;
        public final ForgeConfigSpec.DoubleValue     smackStoneInvulMultiplier;
        public final ForgeConfigSpec.BooleanValue    scatterRingMines;

        // 散射强度参数
        public final ForgeConfigSpec.DoubleValue scatterMotherDamageMultiplier;
        public final ForgeConfigSpec.DoubleValue scatterChildDamageMultiplier;
        public final ForgeConfigSpec.DoubleValue scatterMotherRadius;
        public final ForgeConfigSpec.DoubleValue scatterChildRadius;
        public final ForgeConfigSpec.DoubleValue scatterSensitiveRadius;

        public final ForgeConfigSpec.BooleanValue    eruptionVolcanoArray;
        public final ForgeConfigSpec.BooleanValue    barricadePivotFort;
        public final ForgeConfigSpec.BooleanValue    pulverizeDeepChain;
        public final ForgeConfigSpec.IntValue        pulverizeSneakSoulCost;
        public final ForgeConfigSpec.BooleanValue    burrowingMinerFocus;
        public final ForgeConfigSpec.IntValue        burrowingBaseTunnelDepth;
        public final ForgeConfigSpec.BooleanValue    corruptionBeam;

        // 腐化具体强化参数
        public final ForgeConfigSpec.DoubleValue corruptionBeamWidthMultiplier;
        public final ForgeConfigSpec.DoubleValue corruptionSoulCostMultiplier;
        public final ForgeConfigSpec.DoubleValue corruptionDamageMultiplier;

        // 法术视觉替换（默认开启，按需关闭）
        public final ForgeConfigSpec.BooleanValue thunderstormMeteor;
        public final ForgeConfigSpec.BooleanValue stellarMeteor;
        public final ForgeConfigSpec.BooleanValue meteorShowerAmethyst;

        public AxisMundi(ForgeConfigSpec.Builder builder) {
            // This push and the next one open three levels, spells, geomancy and then
            // axis_mundi_enhancements, which the pop(3) at the end of the constructor closes
            // together. AxisMundiStaff's section comment names this path, so a rename here must be
            // carried into that text.
            builder.comment("Geomancy Spells", "地卜法术").push("spells.geomancy");
            builder.comment("Axis Mundi Enhancements", "几何之轴增强")
                    .push("axis_mundi_enhancements");

            enableEnhance = builder
                    .comment("Master switch for all Axis Mundi enhancements.", "几何之轴增强总开关。")
                    .define("axisEnhancementsEnabled", true);

            // Each switch below toggles one Focus rework, and the values that tune a rework are
            // defined right after its switch.
            ministrousFixedSquad = builder
                    .comment("Ministrous: summon 10 minions in three batches.", "小兽：分三批召唤10只小兽。")
                    .define("ministrousFixedSquad", true);
            earthFistTriplePunch = builder
                    .comment("Earth Fist: throw a gravity core and form the gathering earth sphere.",
                            "大地之拳：投掷引力内核并聚合地爆天星。")
                    .define("earthFistTriplePunch",   true);
            // The only switch in this section that defaults to false, so removing and attracting
            // real blocks has to be opted into.
            earthFistBreakBlocks = builder
                    .comment("Earth Fist: remove and attract breakable blocks.", "大地之拳：真实移除并吸附可破坏方块。")
                    .define("earthFistBreakBlocks",    false);
            quakingTwinTremor    = builder
                    .comment("Quaking: two elliptical waves leave persistent fissures.", "震荡：两道椭圆环波后留下持续地裂。")
                    .define("quakingTwinTremor",       true);
            smackStoneShatter    = builder
                    .comment("Smack Stone: three projectiles split twice in three directions.",
                            "落石：三发霰弹进行两级三向分裂。")
                    .define("smackStoneShatter",       true);
            // Multiplier on the target's invulnerability frames after impact, from 0 to 1: 0.5
            // halves them and 1.0 leaves them unchanged.
            smackStoneInvulMultiplier = builder
                    .comment("Smack Stone target invulnerability-frame multiplier after impact.",
                            "落石命中后目标无敌帧倍率。")
                    .defineInRange("smackStoneInvulMultiplier", 0.5, 0.0, 1.0);
            scatterRingMines     = builder
                    .comment("Scatter: replace mines with amethyst parent bombs and child projectiles.",
                            "散射：将地雷替换为紫水晶母弹和子弹。")
                    .define("scatterRingMines",        true);

            // Parent and child damage multipliers default to 1.5 and 0.5. Each accepts values from
            // 0 to 10.
            scatterMotherDamageMultiplier = builder
                    .comment("Scatter parent explosion damage multiplier.", "散射母弹爆炸伤害倍率。")
                    .defineInRange("scatterMotherDamageMultiplier", 1.5, 0.0, 10.0);
            scatterChildDamageMultiplier = builder
                    .comment("Scatter child projectile damage multiplier.", "散射紫水晶子弹伤害倍率。")
                    .defineInRange("scatterChildDamageMultiplier", 0.5, 0.0, 10.0);
            scatterMotherRadius = builder
                    .comment("Scatter parent explosion radius in blocks.", "散射母弹爆炸半径，单位格。")
                    .defineInRange("scatterMotherRadius", 3.0, 0.0, 16.0);
            scatterChildRadius = builder
                    .comment("Scatter child projectile radius in blocks.", "散射紫水晶子弹范围半径，单位格。")
                    .defineInRange("scatterChildRadius", 1.5, 0.0, 16.0);
            // The parent's detection radius, at most 8 blocks. Its default of 1.2 is smaller than
            // the 3-block parent explosion radius.
            scatterSensitiveRadius = builder
                    .comment("Scatter parent detection radius in blocks.", "散射母弹感应半径，单位格。")
                    .defineInRange("scatterSensitiveRadius", 1.2, 0.0, 8.0);

            eruptionVolcanoArray = builder
                    .comment("Volcano: summon a missile turret.", "火山：召唤导弹炮台。")
                    .define("eruptionVolcanoArray", true);
            barricadePivotFort   = builder
                    .comment("Barricade: create an arc of obsidian pillars.", "障壁：生成黑曜石巨柱圆弧。")
                    .define("barricadePivotFort",      true);
            pulverizeDeepChain   = builder
                    .comment("Pulverize: chain a 3 by 3 by 3 region.", "粉碎：对3×3×3区域进行同配方连锁。")
                    .define("pulverizeDeepChain",      true);
            // Soul cost for breaking a single block while sneaking, from 0 to 64; 0 makes it free.
            pulverizeSneakSoulCost = builder
                    .comment("Pulverize sneaking single-block soul cost.", "粉碎潜行单格灵魂消耗。")
                    .defineInRange("pulverizeSneakSoulCost", 2, 0, 64);
            burrowingMinerFocus  = builder
                    .comment("Burrowing: drill a 3 by 3 tunnel and chain matching ore.", "穿凿：钻探3×3隧道并连锁采掘同类矿石。")
                    .define("burrowingMinerFocus",     true);
            // Limit on tunnel layers per cast, from 1 to 64, default 12.
            burrowingBaseTunnelDepth = builder
                    .comment("Burrowing maximum tunnel layers per cast.", "穿凿单次施法最多推进的隧道层数。")
                    .defineInRange("burrowingBaseTunnelDepth", 12, 1, 64);
            corruptionBeam       = builder
                    .comment("Corruption: enable beam hit-width and soul-cost enhancements.", "腐化：启用光束命中宽度与魂耗增强。")
                    .define("corruptionBeam",          true);
            // Applied to the server-side hit check. The minimum of 1.0 keeps the beam from ever
            // being narrower than its base, and the default is 3.0.
            corruptionBeamWidthMultiplier = builder
                    .comment("Corruption server beam hit-width multiplier.", "腐化服务端光束命中宽度倍率。")
                    .defineInRange("corruptionBeamWidthMultiplier", 3.0, 1.0, 8.0);
            // Because the range is 0 to 1, this can only lower the soul cost. At 0.25 a cast costs
            // a quarter, so a 40-soul cost becomes 10.
            corruptionSoulCostMultiplier = builder
                    .comment("Corruption soul-cost multiplier.", "腐化魂耗倍率。")
                    .defineInRange("corruptionSoulCostMultiplier", 0.25, 0.0, 1.0);
            // Applied on each hit check; 1.0 keeps the base damage.
            corruptionDamageMultiplier = builder
                    .comment("Corruption beam damage multiplier per hit check.", "腐化光束每次判定的伤害倍率。")
                    .defineInRange("corruptionDamageMultiplier", 1.0, 0.0, 10.0);

            // This and the two switches that follow select visual replacements for their spells,
            // and each defaults to true.
            thunderstormMeteor   = builder
                    .comment("Thunderstorm: replace vertical lightning with descending meteors.", "雷暴：把竖直落雷替换为从天坠落的流星。")
                    .define("thunderstormMeteor",      true);
            stellarMeteor        = builder
                    .comment("Stellar: replace the main visual with meteor effects.", "星辰：把本体特效替换为流星系列。")
                    .define("stellarMeteor",           true);
            meteorShowerAmethyst = builder
                    .comment("Meteor Shower: replace fire meteors with amethyst projectiles.", "流星雨：把火流星替换为紫水晶弹体。")
                    .define("meteorShowerAmethyst",    true);

            builder.pop(3);
        }
    }

    // =========================================================
    //  几何之轴法杖配置
    // =========================================================

    public static class AxisMundiStaff {
        public final ForgeConfigSpec.DoubleValue meleeDamage;
        public final ForgeConfigSpec.DoubleValue geomancyPotencyBonus;
        public final ForgeConfigSpec.DoubleValue magicDamageMultiplier;
        public final ForgeConfigSpec.DoubleValue focusCooldownSpeed;
        public final ForgeConfigSpec.DoubleValue magicInvulReduction;
        public final ForgeConfigSpec.IntValue    staffLevel;

        public AxisMundiStaff(ForgeConfigSpec.Builder builder) {
            // Pushes a single level from wherever the caller's builder stands, and the one pop at
            // the end of the constructor returns there.
            builder.comment("Axis Mundi staff attributes while held; independent of per-Focus enhancement switches.",
                            "持有法杖时生效，与 [spells.geomancy.axis_mundi_enhancements] 互不影响。")
                   .push("axis_mundi_staff");
            // 1.0 is the unarmed baseline, so the default 8.0 is eight times it. The minimum of
            // 1.0 keeps the staff from hitting softer than a bare hand.
            meleeDamage = builder
                    .comment("Main-hand melee attack damage; 1.0 is the unarmed baseline.",
                             "主手近战攻击力（1.0 = 空手基准）")
                    .defineInRange("meleeDamage", 8.0, 1.0, 64.0);
            // Added, not multiplied, to the Potency of every geomancy spell: a spell at Potency 1
            // is cast at 3 with the default 2.0.
            geomancyPotencyBonus = builder
                    .comment("Additional Potency points for all geomancy spells.",
                             "附加的地系法术强效点数（加法计入全部地卜法术）")
                    .defineInRange("geomancyPotencyBonus", 2.0, 0.0, 32.0);
            // 0.25 is +25%, and values up to 10.0 are accepted.
            magicDamageMultiplier = builder
                    .comment("Spell damage multiplier addition; 0.25 means +25%.",
                             "法术伤害倍率加成（0.25 = +25%）")
                    .defineInRange("magicDamageMultiplier", 0.25, 0.0, 10.0);
            focusCooldownSpeed = builder
                    .comment("Focus cooldown-speed bonus.", "聚晶冷却速率加成。")
                    .defineInRange("focusCooldownSpeed", 0.35, 0.0, 10.0);
            // The same kind of reduction as the ruby ring's magicInvulReduction, with a default of
            // 4.0 ticks against the ring's 5.0.
            magicInvulReduction = builder
                    .comment("Magic invulnerability-frame reduction in ticks.", "魔法攻击无敌帧削减量，单位游戏刻。")
                    .defineInRange("magicInvulReduction", 4.0, 0.0, 100.0);
            // Statue-summoning Focus items use levels 0, 1 and 2, so the default of 2 is the
            // highest level they use, even though values up to 10 are accepted.
            staffLevel = builder
                    .comment("Staff level; statue-summoning Focus items use levels 0, 1 and 2.",
                             "法杖等级；石像召唤类聚晶使用0、1、2级规则。")
                    .defineInRange("staffLevel", 2, 0, 10);
            builder.pop();
        }
    }
}
