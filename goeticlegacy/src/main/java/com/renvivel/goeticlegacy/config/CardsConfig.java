/*
 * Declares the Forge config section "cards" and exposes its settings as value handles grouped
 * under golden and doom. The outer constructor pushes "cards", lets Golden and Doom each push and
 * pop their own subsection, then pops, so keys land under cards.golden and cards.doom. Each
 * setting has an English and a Chinese comment line plus either a numeric range or a validator
 * that the Forge spec checks loaded values against.
 */
package com.renvivel.goeticlegacy.config;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;

public final class CardsConfig {
    public final Golden golden;
    public final Doom doom;

    public CardsConfig(final ForgeConfigSpec.Builder builder) {

    builder.comment("Golden Cards and Doom Card settings.", "黄金牌与厄运牌配置。").push("cards");
    // Both nested constructors push and pop on the shared builder, so each returns it to the cards
    // level before the next one runs.
    golden = new Golden(builder);
    doom = new Doom(builder);
    // This pop must match the push above; without it any later definitions on the same builder
    // would nest under cards.
    builder.pop();
}



/**
 * Holds hotbar passive settings for upright and reversed Golden Cards under cards.golden; every
 * handle is final and assigned once in the constructor.
 */
public static final class Golden {

        Golden(final ForgeConfigSpec.Builder builder) {

        builder.comment(
"Golden Cards upright and reversed hotbar passive settings.",
"黄金牌正逆位快捷栏被动配置。"
).push("golden");
// Bounded 0.0 to 3.0 with default 0.5; a file value outside the range fails the spec's range
// check.
realityUprightCastingRateBonus = builder.comment(
"Additive goeticlegacy:casting_rate bonus while upright Golden Card: Reality is in the hotbar or offhand.",
"快捷栏或副手持有正位「黄金牌·现实」时附加的施法准备速率加成。"
).defineInRange("realityUprightCastingRateBonus", 0.5D, 0.0D, 3.0D);
// The upper bound of 1.0 means the multiplier can only shorten or keep an interval, never lengthen
// it, and the 0.1 lower bound limits the speed-up to tenfold.
dreamUprightCadenceMultiplier = builder.comment(
"Multiplier applied to approved charging spell internal shot intervals while upright Golden Card: Dream is active.","持有正位「黄金牌·梦境」时对白名单连发法术内部节拍施加的间隔倍率。"
).defineInRange("dreamUprightCadenceMultiplier", 0.5D, 0.1D, 1.0D);
dreamUprightCadenceMinTicks = builder.comment(
"Minimum internal shot interval in ticks after upright Golden Card: Dream scaling.",
"正位「黄金牌·梦境」缩短内部节拍后的最小安全间隔（tick）。"
).defineInRange("dreamUprightCadenceMinTicks", 1, 1, 20);
dreamReversedIgnoreBlockStuck = builder.comment(
"Whether reversed Golden Card: Dream also ignores block movement traps such as cobwebs and berry bushes.",
"逆位「黄金牌·梦境」是否同时免疫蜘蛛网、甜浆果丛与细雪等方块滞缓。"
).define("dreamReversedIgnoreBlockStuck", true);
// Bounded 0.0 to 0.8 with default 0.35; 0.0 turns the return off.
eternityUprightSoulReturnFraction = builder.comment(
"Independent fraction of consumed soul energy returned to the caster while upright Golden Card: Eternity is active.",
"持有正位「黄金牌·永恒」时，消耗的灵魂能量独立回流自身的比例（0 为禁用）。"
).defineInRange("eternityUprightSoulReturnFraction", 0.35D, 0.0D, 0.8D);
// Both reversed Eternity reductions share the 0.0 to 0.85 range, so a cooldown can be cut by at
// most 85 percent; the default 0.25 cuts it by a quarter and 0.0 disables it.
eternityReversedFocusCooldownReduction = builder.comment(
"Fractional Goety focus cooldown reduction while reversed Golden Card: Eternity is active; 0 disables.",
"持有逆位「黄金牌·永恒」时的 Goety 聚晶冷却缩减比例；0 为禁用。"
).defineInRange("eternityReversedFocusCooldownReduction", 0.25D, 0.0D, 0.85D);
eternityReversedVanillaItemCooldownReduction = builder.comment(
"Fractional vanilla ItemCooldowns reduction while reversed Golden Card: Eternity is active; 0 disables.",
"持有逆位「黄金牌·永恒」时的原版物品冷却缩减比例；0 为禁用。"
).defineInRange("eternityReversedVanillaItemCooldownReduction", 0.25D, 0.0D, 0.85D);
builder.pop();
}


        public final ForgeConfigSpec.DoubleValue realityUprightCastingRateBonus;
        public final ForgeConfigSpec.DoubleValue dreamUprightCadenceMultiplier;
        public final ForgeConfigSpec.IntValue dreamUprightCadenceMinTicks;
        public final ForgeConfigSpec.BooleanValue dreamReversedIgnoreBlockStuck;
        public final ForgeConfigSpec.DoubleValue eternityUprightSoulReturnFraction;
        public final ForgeConfigSpec.DoubleValue eternityReversedFocusCooldownReduction;
        public final ForgeConfigSpec.DoubleValue eternityReversedVanillaItemCooldownReduction;
    }

/**
 * Holds Doom Card servant tier settings under cards.doom; the per-tier lists start at tier 1, so
 * entry 0 is the unmerged base tier.
 */
public static final class Doom {



    Doom(final ForgeConfigSpec.Builder builder) {

        builder.comment(
"Doom Card illager servant capture and merge progression settings.",
"厄运牌刌民仆从封存与同阶合并升阶配置。"
).push("doom");
// Bounded 2 to 10, so at least one merge step always exists; default 5.
maxTier = builder.comment(
"Maximum merge tier for captured illager servants; 1 is base unmerged.",
"厄运牌刌民仆从的最高合并阶位；1 为未合并基础阶。"
).defineInRange("maxTier", 5, 2, 10);
// Each element must be an Integer from 0 to 7, matching the crafting grid limit; the default's
// four entries cover the four steps from tier 1 to the default maxTier of 5, so tier 1 to 2 costs
// 1 bottle and tier 4 to 5 costs 7.
mergeBottleCosts =
builder.comment(
"Bottle of Doom cost per merge step from tier 1 to maxTier (each crafting grid accepts up to 7 bottles).",
"每次 2 合 1 升阶消耗的厄运之瓶数量列表（工作台单次最多容纳 7 瓶）。"
).defineListAllowEmpty(List.of("mergeBottleCosts"), () -> List.of(1, 2, 4, 7), v -> v instanceof Integer n && n >= 0 && n <= 7);
// Elements may be any finite, non-negative Number, so integers in the file pass too; the default's
// five entries line up with tiers 1 to 5, and tier 1 at 0.0 gives no bonus.
tierHealthBonuses =
builder.comment(
"Fractional max health bonus per tier starting at tier 1.",
"各阶位最大生命增幅比例列表（从 1 阶开始）。"
).defineListAllowEmpty(List.of("tierHealthBonuses"), () -> List.of(0.0D, 0.40D, 1.00D, 2.00D, 3.50D), v -> v instanceof Number n && Double.isFinite(n.doubleValue()) && n.doubleValue() >= 0.0D);
tierAllDamageBonuses =
builder.comment(
"Fractional attack/spell damage bonus per tier starting at tier 1.",
"各阶位攻击伤害增幅比例列表（从 1 阶开始，涵盖近战、远程与法术）。"
).defineListAllowEmpty(List.of("tierAllDamageBonuses"), () -> List.of(0.0D, 0.35D, 0.80D, 1.50D, 2.50D), v -> v instanceof Number n && Double.isFinite(n.doubleValue()) && n.doubleValue() >= 0.0D);
// Unlike the other tier lists, this validator also rejects values above 0.90, so no tier can be
// configured past 90 percent reduction.
tierDamageReductions =
builder.comment(
"Fractional incoming damage reduction per tier starting at tier 1 (clamped to [0, 0.90]).",
"各阶位百分比伤害减免列表（从 1 阶开始，安全钳制于 0~90%）。"
).defineListAllowEmpty(List.of("tierDamageReductions"), () -> List.of(0.0D, 0.10D, 0.20D, 0.32D, 0.45D), v -> v instanceof Number n && Double.isFinite(n.doubleValue()) && n.doubleValue() >= 0.0D && n.doubleValue() <= 0.90D);
// Every default is zero, leaving armor unchanged at every tier unless configured.
tierArmorBonuses =
builder.comment(
"Optional flat armor bonus per tier starting at tier 1 (0 by default; replaced by percentage damage reduction).",
"各阶位可选固定护甲加成列表（默认 0，由百分比伤害减免替代）。"
).defineListAllowEmpty(List.of("tierArmorBonuses"), () -> List.of(0.0D, 0.0D, 0.0D, 0.0D, 0.0D), v -> v instanceof Number n && Double.isFinite(n.doubleValue()) && n.doubleValue() >= 0.0D);
tierToughnessBonuses =
builder.comment(
"Optional flat armor toughness bonus per tier starting at tier 1 (0 by default).",
"各阶位可选固定盔甲韧性加成列表（默认 0）。"
).defineListAllowEmpty(List.of("tierToughnessBonuses"), () -> List.of(0.0D, 0.0D, 0.0D, 0.0D, 0.0D), v -> v instanceof Number n && Double.isFinite(n.doubleValue()) && n.doubleValue() >= 0.0D);

// The validator accepts only these two exact strings; any other value in the file fails
// validation.
healthScalingMode = builder.comment(
"Health modifier mode: MULTIPLY_BASE scales current entity base; DEFAULT_BASE_ADDITION adds from registry default base.",
"生命增幅结算模式：MULTIPLY_BASE 乘算实体当前基础值；DEFAULT_BASE_ADDITION 按出厂默认基准做固定加算。"
).define("healthScalingMode", "MULTIPLY_BASE", v -> "MULTIPLY_BASE".equals(v) || "DEFAULT_BASE_ADDITION".equals(v));

maxHealthBonusCap =
builder.comment(
"Optional cap on extra max health granted by Doom Card tiers; 0 disables the cap.",
"厄运牌阶位提供额外最大生命值的可选上限；0 表示不封顶。"
)
.defineInRange("maxHealthBonusCap", 0.0D, 0.0D, Float.MAX_VALUE);

// List::of supplies an empty default, so no tags are excluded unless configured, and each entry
// must be a non-blank String.
nonReturnableEquipmentTags =
builder.comment(
"Item tag IDs that are never returned from the sacrificed card during Doom Card merging.",
"厄运牌合并时禁止从副牌退还的物品标签黑名单（防止提取绑定或不可掉落装备）。"
)
.defineListAllowEmpty(
List.of("nonReturnableEquipmentTags"),
List::of,
value -> value instanceof String tagId && !tagId.isBlank()
);

builder.pop();
}


    public final ForgeConfigSpec.IntValue maxTier;
    /**
     * The wildcard element types follow the validators, which accept any Number, so an entry read
     * back may be an Integer or a Double.
     */
    public final ForgeConfigSpec.ConfigValue<List<? extends Integer>> mergeBottleCosts;
    public final ForgeConfigSpec.ConfigValue<List<? extends Number>> tierHealthBonuses;
    public final ForgeConfigSpec.ConfigValue<List<? extends Number>> tierAllDamageBonuses;
    public final ForgeConfigSpec.ConfigValue<List<? extends Number>> tierDamageReductions;
    public final ForgeConfigSpec.ConfigValue<List<? extends Number>> tierArmorBonuses;
    public final ForgeConfigSpec.ConfigValue<List<? extends Number>> tierToughnessBonuses;

    public final ForgeConfigSpec.ConfigValue<String> healthScalingMode;
    public final ForgeConfigSpec.DoubleValue maxHealthBonusCap;
    public final ForgeConfigSpec.ConfigValue<List<? extends String>> nonReturnableEquipmentTags;
}

}
