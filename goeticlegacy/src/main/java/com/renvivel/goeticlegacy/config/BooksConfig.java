/*
 * Registers the tunable values for ten books on a single ForgeConfigSpec.Builder and keeps each
 * returned handle in a public final field for other code to read. The constructor goes through the
 * books in a fixed order. For each book it pushes a two-level "books.<name>" path, defines the
 * entries with English and Chinese comments, then pops both levels so the next section starts
 * again from the root. Two nested config objects are created partway through while the builder
 * sits at "books", so whatever they define shares that parent. Every handle is assigned exactly
 * once, inside the constructor, which must run before the builder is turned into a spec.
 */
package com.renvivel.goeticlegacy.config;

import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 各魔导书配置
 */
public final class BooksConfig {

    // 目录1 - 枯黄历
    public final ForgeConfigSpec.DoubleValue seerMarkDamagePerLevel;
    /**
     * When true (the default), the Voodoo Curse vulnerability and Erosion are configured as
     * mutually exclusive; false lets them stack.
     */
    public final ForgeConfigSpec.BooleanValue seerMarkSuppressedByErosion;
    public final ForgeConfigSpec.IntValue seerShareSoulCost;
    public final ForgeConfigSpec.IntValue seerShareCooldownTicks;
    /**
     * Typed as List<? extends String> because that is what defineList returns. Each element is
     * checked by the validator in the constructor, not the list as a whole.
     */
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> seerEffectBlacklist;
    /**
     * Holds one of exactly four keywords, which the validator in the constructor enforces:
     * unrestricted, minecraft, goety or vanilla.
     */
    public final ForgeConfigSpec.ConfigValue<String> seerEffectSourceFilter;

    // 目录2 - 秽经
    public final ForgeConfigSpec.DoubleValue patriarchMaxHealthDamage;
    public final ForgeConfigSpec.DoubleValue patriarchHellfireMultiplier;
    /**
     * Range 0.0 to 1.0. As a multiplier on incoming hellfire damage, it can only leave that damage
     * unchanged or lower it.
     */
    public final ForgeConfigSpec.DoubleValue patriarchHellfireTaken;
    public final ForgeConfigSpec.IntValue patriarchAssaultCooldownTicks;
    public final ForgeConfigSpec.IntValue patriarchAssaultLifetimeTicks;
    /**
     * Limited to 1 to 32 blocks, so neither aiming nor the target search can be set past 32
     * blocks.
     */
    public final ForgeConfigSpec.DoubleValue patriarchAssaultTargetRange;

    // 目录3 - 风书
    public final ForgeConfigSpec.IntValue galeFlightDurationTicks;
    /**
     * The minimum is 1 tick, so the flight cooldown can never be turned off entirely.
     */
    public final ForgeConfigSpec.IntValue galeFlightCooldownTicks;
    public final ForgeConfigSpec.DoubleValue galeCycloneChance;
    public final ForgeConfigSpec.IntValue galeCycloneDuration;
    /**
     * An integer damage value from 0 to 10000, unlike the fractional ratios around it.
     */
    public final ForgeConfigSpec.IntValue galeCyclonePotency;
    public final ForgeConfigSpec.DoubleValue galePlayerRazorChance;
    public final ForgeConfigSpec.DoubleValue galePlayerRazorDamageRatio;
    public final ForgeConfigSpec.DoubleValue galeServantRazorChance;
    public final ForgeConfigSpec.DoubleValue galeServantRazorDamageRatio;
    /**
     * The range is 0.0 to 10.0. The default of 1.2 gives a 20% bonus, and a value below 1.0 would
     * weaken the effects instead.
     */
    public final ForgeConfigSpec.DoubleValue galeStaffBonusMultiplier;
    public final ForgeConfigSpec.DoubleValue galeWindBlastChance;
    public final ForgeConfigSpec.IntValue galeWindHornPotency;

    // 目录4 - 恶意之书
    public final ForgeConfigSpec.IntValue illWillSpeechDurationTicks;
    public final ForgeConfigSpec.IntValue illWillSpeechCooldownTicks;
    public final ForgeConfigSpec.DoubleValue illWillSpeechRadius;
    public final ForgeConfigSpec.DoubleValue illWillMagicChance;
    /**
     * An integer with a minimum of 1, so training can be sped up but never slowed below the base
     * rate.
     */
    public final ForgeConfigSpec.IntValue illWillTrainSpeedMultiplier;
    public final ForgeConfigSpec.DoubleValue inspirationDamageI;
    public final ForgeConfigSpec.DoubleValue inspirationDamageII;
    public final ForgeConfigSpec.DoubleValue inspirationMovement;
    public final ForgeConfigSpec.DoubleValue inspirationAttackSpeed;
    public final ForgeConfigSpec.DoubleValue inspirationTakenI;
    public final ForgeConfigSpec.DoubleValue inspirationTakenII;
    /**
     * The default of 32 is also the maximum, so the aura radius can only be lowered from its
     * default.
     */
    public final ForgeConfigSpec.DoubleValue illWillAuraRadius;

    // 目录5 - 一千零一夜
    public final ForgeConfigSpec.IntValue vizierTormentorBaseCount;
    /**
     * Together with the base count, the defaults of 3 and 2 give 3 to 5 Tormentors when the
     * matching staff is held.
     */
    public final ForgeConfigSpec.IntValue vizierTormentorStaffExtraMax;
    public final ForgeConfigSpec.IntValue vizierShadowDurationTicks;
    public final ForgeConfigSpec.IntValue vizierCorrectedShadowDurationTicks;
    public final ForgeConfigSpec.IntValue vizierShadowCooldownTicks;
    /**
     * Its minimum is 0, unlike most other tick settings here, which makes no cooldown a valid
     * configuration.
     */
    public final ForgeConfigSpec.IntValue vizierCorrectedShadowCooldownPerTick;
    public final ForgeConfigSpec.BooleanValue vizierTormentorEnabled;

    // 目录6 - 窥探之书
    public final ForgeConfigSpec.DoubleValue peeperServantDamageMultiplier;
    public final ForgeConfigSpec.DoubleValue peeperServantTakenMultiplier;
    public final ForgeConfigSpec.DoubleValue peeperVoidBombChance;
    public final ForgeConfigSpec.DoubleValue peeperVoidShockChance;
    public final ForgeConfigSpec.DoubleValue peeperVoidShockExtraRadius;

    // 目录7 - 蜘蛛标本册
    public final ForgeConfigSpec.DoubleValue spiderNeutralHealthThreshold;
    /**
     * Both spider bonuses default to 0.5, a 50% increase, and both allow up to 100.
     */
    public final ForgeConfigSpec.DoubleValue spiderSpellDamage;
    public final ForgeConfigSpec.DoubleValue spiderServantDamage;
    public final ForgeConfigSpec.DoubleValue spiderServantResistance;

    // 目录8 - 黑暗秘典
    public final ForgeConfigSpec.DoubleValue blackBookSoulRegenRatio;
    public final ForgeConfigSpec.BooleanValue blackBookEnablePassive;
    /**
     * A flat amount per second that applies only while the blackBookEnablePassive flag is true.
     */
    public final ForgeConfigSpec.DoubleValue blackBookPassiveSoulRegen;

    // 目录9 - 过往之书
    public final ForgeConfigSpec.DoubleValue antiquityMagicDamageBonus;
    /**
     * A ratio of maximum health values rather than an absolute health figure.
     */
    public final ForgeConfigSpec.DoubleValue antiquityNeutralHealthThreshold;

    // 目录10 - 黄金之书
    public final ForgeConfigSpec.DoubleValue goldenBookLuckPerPassive;
    /**
     * Works as a cap on the per-passive luck. At the defaults of 0.5 per book and a 2.0 cap, the
     * fourth distinct passive book reaches the cap. A value of 0 means no cap.
     */
    public final ForgeConfigSpec.DoubleValue goldenBookMaxLuckBonus;

    /**
     * A nested config group created in the constructor while the builder is positioned at "books".
     */
    public final ContentPassiveConfig.SpiderSpecimenBook spiderSpecimenBook;
    /**
     * A second nested group, also built under "books", created right after the wind book section
     * closes.
     */
    public final ItemPassiveConfig.WindBook windBook;

    /**
     * Each comment(...) call attaches text to the next define, and each dotted push adds one level
     * per path segment. That is why every section ends with pop(2). If a pop were missing, every
     * later section would nest inside the previous book.
     */
    public BooksConfig(ForgeConfigSpec.Builder b) {
        // 目录1 - 枯黄历
        b.comment("Seer Almanack", "枯黄历").push("books.seer_almanack");
        // The value is a fraction added per curse level. With the default 0.25, a level-3 curse
        // adds 0.75, which is 75% extra incoming damage. The range reaches 100.
        this.seerMarkDamagePerLevel = b
                .comment(
                        "--- Base / shared effects ---",
                        "Extra incoming-damage fraction per Voodoo Curse level.",
                        "--- 基础／共用效果 ---",
                        "巫毒之咒每级增加的承伤比例。")
                .defineInRange("seerMarkDamagePerLevel", 0.25D, 0.0D, 100.0D);
        // A plain define with no range or validator. Any boolean is accepted, and the default is
        // true.
        this.seerMarkSuppressedByErosion = b
                .comment(
                        "Make this Voodoo Curse vulnerability mutually exclusive with Erosion; false allows stacking.",
                        "巫毒之咒的此项易伤与侵蚀互斥；false允许叠加。")
                .define("seerMarkSuppressedByErosion", true);
        // A soul-energy cost of 0 is allowed, making sharing free. The upper bound is 1000000.
        this.seerShareSoulCost = b
                .comment(
                        "--- Night Cube corrections ---",
                        "Seer Almanack: soul energy cost per successful effect-sharing operation.",
                        "--- 暗夜立方修正 ---",
                        "枯黄历：每次成功共享效果消耗的灵魂能量。")
                .defineInRange("seerShareSoulCost", 5, 0, 1000000);
        // The cooldown is counted per target. The default of 100 ticks is five seconds at the
        // standard 20 ticks per second, and the minimum of 1 keeps some cooldown in place.
        this.seerShareCooldownTicks = b
                .comment(
                        "Seer Almanack: effect-sharing cooldown per target, in game ticks.",
                        "枯黄历：对每个目标共享效果的冷却，单位游戏刻。")
                .defineInRange("seerShareCooldownTicks", 100, 1, 72000);
        // The element validator first requires a String, so a number or null in the list fails the
        // instanceof test. It then requires ResourceLocation.m_135820_ to return a non-null value
        // for the text. The four default entries use the namespace:path form.
        this.seerEffectBlacklist = b.comment(
                        "Effect IDs excluded from sharing, in namespace:path format; an empty list adds no exclusions.",
                        "禁止共享的效果ID，格式为命名空间:路径；空列表不额外排除效果。")
                .defineList(
                        "seerEffectBlacklist",
                        Arrays.asList(
                                "minecraft:invisibility",
                                "minecraft:speed",
                                "minecraft:jump_boost",
                                "minecraft:slow_falling"),
                        value -> value instanceof String text
                                && ResourceLocation.m_135820_(text) != null);
        // The instanceof pattern rejects null and non-string values before any comparison runs.
        // The string equals calls are made on the literal, so the text itself is never
        // dereferenced. Any keyword outside the four listed fails validation, including one that
        // differs only in letter case.
        this.seerEffectSourceFilter = b.comment(
                        "Sharing sources: unrestricted = all; minecraft = vanilla; goety = Goety; vanilla = minecraft + goety.",
                        "共享来源：unrestricted为全部，minecraft为原版，goety为Goety，vanilla为原版加Goety。")
                .define("seerEffectSourceFilter", "unrestricted", value -> value instanceof String text
                        && ("unrestricted".equals(text)
                        || "minecraft".equals(text)
                        || "goety".equals(text)
                        || "vanilla".equals(text)));
        // Pops both "books" and "seer_almanack", which were pushed together by the dotted path
        // above.
        b.pop(2);

        // 目录2 - 秽经
        b.comment("Unholy Writ", "秽经").push("books.unholy_writ");
        // Defined before the fields declared above it. Because the "--- Base / shared effects ---"
        // header rides on whichever entry comes first, this entry carries that group label for the
        // section.
        this.patriarchHellfireTaken = b
                .comment(
                        "--- Base / shared effects ---",
                        "Unholy Writ incoming hellfire damage multiplier.",
                        "--- 基础／共用效果 ---",
                        "秽经受到的狱炎伤害倍率。")
                .defineInRange("patriarchHellfireTaken", 0.5D, 0.0D, 1.0D);
        // The cooldown described here applies after at least one successful summon. The minimum is
        // 1 tick.
        this.patriarchAssaultCooldownTicks = b
                .comment(
                        "Unholy Writ assault cooldown after at least one successful summon, in game ticks.",
                        "秽经突袭至少成功召唤一名单位后的冷却，单位游戏刻。")
                .defineInRange("patriarchAssaultCooldownTicks", 400, 1, 72000);
        // Summoned assault units last between 1 and 1200 ticks. The default of 100 is five seconds
        // at 20 ticks per second.
        this.patriarchAssaultLifetimeTicks = b
                .comment(
                        "Lifetime of newly summoned Unholy Writ assault units, in game ticks.",
                        "秽经新召唤突袭单位的寿命，单位游戏刻。")
                .defineInRange("patriarchAssaultLifetimeTicks", 100, 1, 1200);
        // Defaults to 24 blocks, within the 1 to 32 range.
        this.patriarchAssaultTargetRange = b
                .comment(
                        "Unholy Writ assault aiming and target-search distance, in blocks.",
                        "秽经突袭的瞄准与自动寻敌距离，单位格。")
                .defineInRange("patriarchAssaultTargetRange", 24.0D, 1.0D, 32.0D);
        // The first corrected entry, so it carries the Night Cube header. At the default 0.015, a
        // target with 200 maximum health takes 3 extra damage before the multiplier below.
        this.patriarchMaxHealthDamage = b
                .comment(
                        "--- Night Cube corrections ---",
                        "Corrected Unholy Writ hellfire damage added as a fraction of target maximum health.",
                        "--- 暗夜立方修正 ---",
                        "秽经修正：狱炎附加的目标最大生命伤害比例。")
                .defineInRange("patriarchMaxHealthDamage", 0.015D, 0.0D, 1.0D);
        // Per its description, this multiplier covers the max-health damage as well. Continuing
        // the example, 3 extra damage at the default 2.0 becomes 6.
        this.patriarchHellfireMultiplier = b
                .comment(
                        "Corrected Unholy Writ outgoing hellfire damage multiplier, including max-health damage.",
                        "秽经修正：造成的狱炎伤害倍率，包含最大生命附加伤害。")
                .defineInRange("patriarchHellfireMultiplier", 2.0D, 0.0D, 100.0D);
        // Closes both levels of the "books.unholy_writ" path.
        b.pop(2);

        // 目录3 - 风书
        b.comment("Wind Book", "烈风之书").push("books.wind_book");
        // The default of 100 ticks is also the maximum, so flight time can only be shortened.
        this.galeFlightDurationTicks = b
                .comment(
                        "--- Base / shared effects ---",
                        "Wind Book active flight limit, in game ticks.",
                        "--- 基础／共用效果 ---",
                        "风书主动飞行最长时间，单位游戏刻。")
                .defineInRange("galeFlightDurationTicks", 100, 1, 100);
        // Defaults to 200 ticks, twice the default flight limit.
        this.galeFlightCooldownTicks = b
                .comment(
                        "Wind Book active flight cooldown, in game ticks.",
                        "风书主动飞行冷却，单位游戏刻。")
                .defineInRange("galeFlightCooldownTicks", 200, 1, 72000);
        // A probability from 0.0 to 1.0. The default of 0.2 triggers on about one hurt event in
        // five.
        this.galeCycloneChance = b
                .comment(
                        "--- Night Cube corrections ---",
                        "Chance to spawn a cyclone when a servant is hurt.",
                        "--- 暗夜立方修正 ---",
                        "烈风之书：仆从受伤时生成龙卷风的概率。")
                .defineInRange("galeCycloneChance", 0.2D, 0.0D, 1.0D);
        // The description limits this to newly created cyclone entities.
        this.galeCycloneDuration = b
                .comment(
                        "Lifetime of new Wind Book cyclone entities, in game ticks.",
                        "烈风之书：新龙卷风实体的持续时间，单位游戏刻。")
                .defineInRange("galeCycloneDuration", 350, 1, 72000);
        // An integer base damage. A value of 0 is allowed.
        this.galeCyclonePotency = b
                .comment(
                        "Wind Book: cyclone base damage.",
                        "风书：龙卷风基础伤害。")
                .defineInRange("galeCyclonePotency", 2, 0, 10000);
        // The player trigger chance defaults to 0.3, below the servant default of 0.4.
        this.galePlayerRazorChance = b
                .comment(
                        "Chance for player attacks to trigger a wind razor.",
                        "烈风之书：玩家攻击触发风刃的概率。")
                .defineInRange("galePlayerRazorChance", 0.3D, 0.0D, 1.0D);
        // A fraction of attack damage. An attack dealing 10 creates a 3.5-damage razor at the
        // default 0.35.
        this.galePlayerRazorDamageRatio = b
                .comment(
                        "Player wind razor damage as a fraction of attack damage.",
                        "烈风之书：玩家风刃相对攻击伤害的比例。")
                .defineInRange("galePlayerRazorDamageRatio", 0.35D, 0.0D, 100.0D);
        // Uses the same 0.0 to 1.0 probability range as the player chance.
        this.galeServantRazorChance = b
                .comment(
                        "Chance for servant attacks to trigger a wind razor.",
                        "烈风之书：仆从攻击触发风刃的概率。")
                .defineInRange("galeServantRazorChance", 0.4D, 0.0D, 1.0D);
        // At the default 0.7, a servant hit of 10 creates a 7-damage razor, double the player
        // ratio.
        this.galeServantRazorDamageRatio = b
                .comment(
                        "Servant wind razor damage as a fraction of attack damage.",
                        "烈风之书：仆从风刃相对攻击伤害的比例。")
                .defineInRange("galeServantRazorDamageRatio", 0.7D, 0.0D, 100.0D);
        // A multiplier rather than a fraction to add, which is why the default is 1.2 and not 0.2.
        this.galeStaffBonusMultiplier = b
                .comment(
                        "Wind Book effect multiplier while holding a Wind Staff.",
                        "手持风之法杖时，烈风之书适用效果的加成倍率。")
                .defineInRange("galeStaffBonusMultiplier", 1.2D, 0.0D, 10.0D);
        // Defaults to 0.08, the lowest chance in this section.
        this.galeWindBlastChance = b
                .comment(
                        "Chance to blast nearby enemies away when a servant is hurt.",
                        "烈风之书：仆从受伤时吹飞周围敌人的概率。")
                .defineInRange("galeWindBlastChance", 0.08D, 0.0D, 1.0D);
        // An integer base damage for the wind blast on servant death. A value of 0 is allowed.
        this.galeWindHornPotency = b
                .comment(
                        "Base damage of the Wind Book passive death wind blast.",
                        "烈风之书：被动死亡风爆的基础伤害。")
                .defineInRange("galeWindHornPotency", 1, 0, 10000);
        // Returns to the root before the nested wind book group is built.
        b.pop(2);

        // Pushes only "books" so the nested group's own pushes land under the shared books parent.
        b.push("books");
        // The builder is passed in while positioned at "books", so the nested group adds its
        // entries there.
        this.windBook = new ItemPassiveConfig.WindBook(b);
        // A single pop matches the single-level push above.
        b.pop();

        // 目录4 - 恶意之书
        b.comment("Ill Will", "恶意之书").push("books.ill_will");
        // The default speech lasts 100 ticks, and the cooldown afterwards defaults to 600.
        this.illWillSpeechDurationTicks = b
                .comment(
                        "--- Base / shared effects ---",
                        "Ill Will speech duration, in game ticks.",
                        "--- 基础／共用效果 ---",
                        "恶意之书的演说时间，单位游戏刻。")
                .defineInRange("illWillSpeechDurationTicks", 100, 1, 72000);
        // Per the description, the cooldown starts only after a speech succeeds.
        this.illWillSpeechCooldownTicks = b
                .comment(
                        "Ill Will cooldown after a successful speech, in game ticks.",
                        "恶意之书成功演说后的冷却，单位游戏刻。")
                .defineInRange("illWillSpeechCooldownTicks", 600, 1, 72000);
        // Participants are gathered within 1 to 64 blocks. The default is 16.
        this.illWillSpeechRadius = b
                .comment(
                        "Ill Will speech participant radius, in blocks.",
                        "恶意之书演说参与者半径，单位格。")
                .defineInRange("illWillSpeechRadius", 16.0D, 1.0D, 64.0D);
        // A second roll made after the native spawn check. With a native chance p, the combined
        // chance is p times this value, for example 0.5 × 0.6 = 0.3.
        this.illWillMagicChance = b
                .comment(
                        "Extra purple-robed enhancement chance after the native spawn roll; this is not the combined probability.",
                        "原生出生判定后额外进行的紫袍增强概率，并非最终总概率。")
                .defineInRange("illWillMagicChance", 0.6D, 0.0D, 1.0D);
        // The minimum of 1 means training is never slower than normal.
        this.illWillTrainSpeedMultiplier = b
                .comment(
                        "Ill Will illager-servant training-speed multiplier.",
                        "恶意之书：刌民仆从的训练速度倍率。")
                .defineInRange("illWillTrainSpeedMultiplier", 3, 1, 100);
        this.inspirationDamageI = b
                .comment(
                        "--- Shared Inspiration settings ---",
                        "Inspiration I attack-damage bonus fraction.",
                        "--- 鼓舞共用参数 ---",
                        "鼓舞Ⅰ的攻击伤害加成比例。")
                .defineInRange("inspirationDamageI", 0.2D, 0.0D, 100.0D);
        this.inspirationDamageII = b
                .comment(
                        "Inspiration II attack-damage bonus fraction.",
                        "鼓舞Ⅱ的攻击伤害加成比例。")
                .defineInRange("inspirationDamageII", 0.25D, 0.0D, 100.0D);
        // A single movement-speed value used by both tiers, with no separate entry per tier.
        this.inspirationMovement = b
                .comment(
                        "Inspiration I/II movement-speed bonus fraction.",
                        "鼓舞Ⅰ/Ⅱ的移动速度加成比例。")
                .defineInRange("inspirationMovement", 0.4D, 0.0D, 100.0D);
        // Like movement speed, one attack-speed value is used by both tiers.
        this.inspirationAttackSpeed = b
                .comment(
                        "Inspiration I/II attack-speed bonus fraction.",
                        "鼓舞Ⅰ/Ⅱ的攻击速度加成比例。")
                .defineInRange("inspirationAttackSpeed", 0.1D, 0.0D, 100.0D);
        // Range 0.0 to 1.0. The default of 0.9 means 10% less incoming damage.
        this.inspirationTakenI = b
                .comment(
                        "Inspiration I incoming-damage multiplier.",
                        "鼓舞Ⅰ的承伤倍率。")
                .defineInRange("inspirationTakenI", 0.9D, 0.0D, 1.0D);
        // At 0.8 by default, tier II takes 20% less damage.
        this.inspirationTakenII = b
                .comment(
                        "Inspiration II incoming-damage multiplier.",
                        "鼓舞Ⅱ的承伤倍率。")
                .defineInRange("inspirationTakenII", 0.8D, 0.0D, 1.0D);
        // The range allows 0.0 up to 32.0, and 32.0 is the default. Lowering the value is the only
        // adjustment possible.
        this.illWillAuraRadius = b
                .comment(
                        "--- Night Cube corrections ---",
                        "Ill Will permanent Inspiration aura radius, in blocks.",
                        "--- 暗夜立方修正 ---",
                        "恶意之书常驻鼓舞光环的半径，单位格。")
                .defineInRange("illWillAuraRadius", 32.0D, 0.0D, 32.0D);
        // Closes "books.ill_will" before the Nights section begins.
        b.pop(2);

        // 目录5 - 一千零一夜
        b.comment("One Thousand and One Nights", "一千零一夜").push("books.one_thousand_and_one_nights");
        // The base count is between 1 and 16, so a replacement always produces at least one
        // Tormentor.
        this.vizierTormentorBaseCount = b
                .comment(
                        "--- Base / shared effects ---",
                        "Tormentor count replacing Vex Focus summons with One Thousand and One Nights.",
                        "--- 基础／共用效果 ---",
                        "一千零一夜：恼鬼聚晶替换为折磨仆从时的基础数量。")
                .defineInRange("vizierTormentorBaseCount", 3, 1, 16);
        // Added to the base count. A maximum of 0 turns off the staff bonus.
        this.vizierTormentorStaffExtraMax = b
                .comment(
                        "Maximum extra Tormentors with a matching staff; uniformly chosen from zero to this value.",
                        "一千零一夜：持对应法杖时，额外数量在0至此上限间均匀随机。")
                .defineInRange("vizierTormentorStaffExtraMax", 2, 0, 16);
        // The default equals the ceiling of 100 ticks. Only the corrected duration below may go
        // higher.
        this.vizierShadowDurationTicks = b
                .comment(
                        "Vizier Shadow maximum active time, in game ticks.",
                        "宰相之影的主动持续时间上限，单位游戏刻。")
                .defineInRange("vizierShadowDurationTicks", 100, 1, 100);
        // The minimum is 0 here, so the base cooldown can be removed entirely.
        this.vizierShadowCooldownTicks = b
                .comment(
                        "Vizier Shadow base cooldown, in game ticks.",
                        "宰相之影的基础冷却，单位游戏刻。")
                .defineInRange("vizierShadowCooldownTicks", 400, 0, 72000);
        // A plain boolean. When false, the count settings above have nothing to act on.
        this.vizierTormentorEnabled = b
                .comment(
                        "Vizier Book: enable replacing Vex Focus summons with Tormentor servants.",
                        "一千零一夜：启用将恼鬼聚晶召唤替换为折磨仆从。")
                .define("vizierTormentorEnabled", true);
        // Allows up to 600 ticks, six times the uncorrected maximum, and defaults to that maximum.
        this.vizierCorrectedShadowDurationTicks = b
                .comment(
                        "--- Night Cube corrections ---",
                        "Corrected Vizier Shadow maximum active time, in game ticks.",
                        "--- 暗夜立方修正 ---",
                        "宰相之影修正形态的主动持续时间上限，单位游戏刻。")
                .defineInRange("vizierCorrectedShadowDurationTicks", 600, 1, 600);
        // Per the Chinese description, the rate is fixed when the shadow is activated. At the
        // default of 2, 150 active ticks charge 300 cooldown ticks.
        this.vizierCorrectedShadowCooldownPerTick = b
                .comment(
                        "Corrected Vizier Book: cooldown ticks charged per active tick of Vizier Shadow.",
                        "一千零一夜修正：每使用1 tick宰相之影计入的冷却tick数；激活时确定。")
                .defineInRange("vizierCorrectedShadowCooldownPerTick", 2, 0, 120);
        // Pops "one_thousand_and_one_nights" and "books" together.
        b.pop(2);

        // 目录6 - 窥探之书
        b.comment("Peeping Book", "窥探之书").push("books.peeping_book");
        // The default of 1.5 gives supported Ender servants 50% more outgoing damage.
        this.peeperServantDamageMultiplier = b
                .comment(
                        "--- Base / shared effects ---",
                        "Peeping Book damage multiplier for supported Ender servants.",
                        "--- 基础／共用效果 ---",
                        "窥探之书普通形态：适用的末地仆从伤害倍率。")
                .defineInRange("peeperServantDamageMultiplier", 1.5D, 0.0D, 100.0D);
        // Range 0.0 to 1.0. The default of 0.5 halves incoming damage for those servants.
        this.peeperServantTakenMultiplier = b
                .comment(
                        "Peeping Book incoming-damage multiplier for supported Ender servants.",
                        "窥探之书普通形态：适用的末地仆从承伤倍率。")
                .defineInRange("peeperServantTakenMultiplier", 0.5D, 0.0D, 1.0D);
        // The bomb and shockwave chances are rolled against separate settings.
        this.peeperVoidBombChance = b
                .comment(
                        "--- Night Cube corrections ---",
                        "Peeping Book chance to trigger a void shock bomb on attack.",
                        "--- 暗夜立方修正 ---",
                        "窥探之书：攻击触发虚空震荡弹的概率。")
                .defineInRange("peeperVoidBombChance", 0.12D, 0.0D, 1.0D);
        // The shockwave defaults to 0.3, higher than the 0.12 bomb chance.
        this.peeperVoidShockChance = b
                .comment(
                        "Peeping Book chance to trigger a void shockwave on attack.",
                        "窥探之书：攻击触发虚空震荡波的概率。")
                .defineInRange("peeperVoidShockChance", 0.3D, 0.0D, 1.0D);
        // Measured in blocks and added on top of the shockwave's own radius. A value of 0 adds
        // nothing.
        this.peeperVoidShockExtraRadius = b
                .comment(
                        "Peeper: additional void shockwave radius, in blocks.",
                        "窥探之书：虚空震荡波额外半径，单位格。")
                .defineInRange("peeperVoidShockExtraRadius", 0.4D, 0.0D, 100.0D);
        // Returns to the root before the spider section.
        b.pop(2);

        // 目录7 - 蜘蛛标本册
        b.comment("Spider Specimen Book", "蜘蛛标本册").push("books.spider_specimen_book");
        // The threshold is a ratio. With the default of 2.5 and a player at 20 maximum health,
        // spiders with up to 50 maximum health qualify.
        this.spiderNeutralHealthThreshold = b
                .comment(
                        "--- Base / shared effects ---",
                        "Spider neutrality threshold: spider maximum health divided by player maximum health.",
                        "--- 基础／共用效果 ---",
                        "蜘蛛标本册：蜘蛛保持中立时，其最大生命相对玩家最大生命的上限倍数。")
                .defineInRange("spiderNeutralHealthThreshold", 2.5D, 0.0D, 100.0D);
        // The first corrected entry, so it carries the Night Cube header. At the default 0.5, Wild
        // spells deal 50% more damage.
        this.spiderSpellDamage = b
                .comment(
                        "--- Night Cube corrections ---",
                        "Corrected Spider Specimen Book player Wild-spell damage bonus fraction.",
                        "--- 暗夜立方修正 ---",
                        "蜘蛛标本册修正：玩家荒野法术伤害加成比例。")
                .defineInRange("spiderSpellDamage", 0.5D, 0.0D, 100.0D);
        // Shares the 0.5 default with the spell bonus but is set independently.
        this.spiderServantDamage = b
                .comment(
                        "Corrected Spider Specimen Book Wild-servant damage bonus fraction.",
                        "蜘蛛标本册修正：荒野仆从伤害加成比例。")
                .defineInRange("spiderServantDamage", 0.5D, 0.0D, 100.0D);
        // A reduction fraction limited to 0.0 to 1.0. The default of 0.25 removes a quarter of
        // incoming damage.
        this.spiderServantResistance = b
                .comment(
                        "Corrected Spider Specimen Book Wild-servant damage-reduction fraction.",
                        "蜘蛛标本册修正：荒野仆从减伤比例。")
                .defineInRange("spiderServantResistance", 0.25D, 0.0D, 1.0D);
        // Closes "books.spider_specimen_book" before the nested spider group is pushed.
        b.pop(2);

        // Same pattern as the wind book: only "books" is pushed so the nested group shares that
        // parent.
        b.push("books");
        // Gets the builder at the "books" level, exactly as the wind book group does.
        this.spiderSpecimenBook = new ContentPassiveConfig.SpiderSpecimenBook(b);
        // Balances the one-level push.
        b.pop();

        // 目录8 - 黑暗秘典
        b.comment("Black Book", "黑暗秘典").push("books.black_book");
        // Turns on the per-second soul restore while the book is carried. Defaults to true.
        this.blackBookEnablePassive = b
                .comment(
                        "--- Base / shared effects ---",
                        "Black Book: enable the inventory passive that restores soul energy each second while carrying the book.",
                        "--- 基础／共用效果 ---",
                        "黑暗秘典：启用携带本书时每秒回复灵魂的物品栏被动。")
                .define("blackBookEnablePassive", true);
        // A flat amount per second. The default is 2.0 and the range runs up to 10000.
        this.blackBookPassiveSoulRegen = b
                .comment(
                        "Black Book: fixed soul energy restored per second by the inventory passive.",
                        "黑暗秘典：物品栏被动每秒回复的固定灵魂能量。")
                .defineInRange("blackBookPassiveSoulRegen", 2.0D, 0.0D, 10000.0D);
        // The value is in percent, not a 0 to 1 fraction. At 0.2, a maximum soul energy of 1000
        // restores 2 per second.
        this.blackBookSoulRegenRatio = b
                .comment(
                        "--- Night Cube corrections ---",
                        "Corrected Black Grimoire maximum soul energy restored per second, in percent.",
                        "--- 暗夜立方修正 ---",
                        "黑暗秘典修正：每秒回复的最大灵魂能量百分数。")
                .defineInRange("blackBookSoulRegenRatio", 0.2D, 0.0D, 100.0D);
        // Pops both levels of "books.black_book".
        b.pop(2);

        // 目录9 - 过往之书
        b.comment("Antiquity Folio", "过往之书").push("books.antiquity_folio");
        // Added to the spell damage multiplier as a fraction, so the default of 0.15 moves a
        // multiplier of 1.0 to 1.15.
        this.antiquityMagicDamageBonus = b
                .comment(
                        "--- Base / shared effects ---",
                        "Antiquity Folio: fractional addition to the spell damage multiplier.",
                        "--- 基础／共用效果 ---",
                        "过往之书：法术伤害倍率的比例加值。")
                .defineInRange("antiquityMagicDamageBonus", 0.15D, 0.0D, 10.0D);
        // The English description spans two comment lines. A player with 20 maximum health keeps
        // eligible Nether mobs neutral up to 50 maximum health at the default 2.5.
        this.antiquityNeutralHealthThreshold = b
                .comment(
                        "Antiquity Folio: eligible hostile Nether mobs are neutral when their maximum health is at most the player's maximum health times this",
                        "value.",
                        "过往之书：适用的下界敌对生物最大生命不超过玩家最大生命乘此倍率时中立。")
                .defineInRange("antiquityNeutralHealthThreshold", 2.5D, 0.0D, 100.0D);
        // Returns to the root before the final section.
        b.pop(2);

        // 目录10 - 黄金之书
        b.comment("Golden Book", "黄金之书").push("books.golden_book");
        // This section has only corrected entries, so the Night Cube header is on its first entry.
        // Luck is granted per distinct enabled passive book.
        this.goldenBookLuckPerPassive = b
                .comment(
                        "--- Night Cube corrections ---",
                        "Corrected Golden Book: luck granted per distinct enabled passive book stored in the carrier.",
                        "--- 暗夜立方修正 ---",
                        "黄金之书修正：收藏中每本不同的已启用被动书籍提供的幸运。")
                .defineInRange("goldenBookLuckPerPassive", 0.5D, 0.0D, 1024.0D);
        // The default of 2.0 caps the bonus at four books' worth at the default rate. Setting 0
        // removes the cap, as the description states.
        this.goldenBookMaxLuckBonus = b
                .comment(
                        "Corrected Golden Book: maximum total luck bonus; 0 means no cap.",
                        "黄金之书修正：幸运加成总上限；0 表示不设上限。")
                .defineInRange("goldenBookMaxLuckBonus", 2.0D, 0.0D, 1024.0D);
        // The last section's pop(2) leaves the builder back at the level where the constructor
        // found it.
        b.pop(2);
    }
}
