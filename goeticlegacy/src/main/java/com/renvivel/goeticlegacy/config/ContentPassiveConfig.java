/*
 * Defines the passive-effect settings for many content items as nested groups of a Forge config
 * spec. Each nested class takes the one shared ForgeConfigSpec.Builder, pushes its own named
 * section, defines bounded values with defaults, and pops back out. The public final fields are
 * live config handles rather than numbers, so gameplay code reads them with get() at use time.
 * Each constructor must run while the builder is still open, before the spec is built. Each must
 * leave the builder at the same depth it found it, or later groups land inside the wrong section.
 */
package com.renvivel.goeticlegacy.config;

import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ForgeConfigSpec;

/**
 * 内容物被动效果配置。
 * 每个内部类对应一种内容物的配置分组。
 */
public class ContentPassiveConfig {

    /**
     * Groups the two damage-transfer values under the animal_guidebook section. The values are
     * defined with ratioDivisor first, so it comes before maxRadius in the spec even though the
     * fields are declared the other way round.
     */
    public static class AnimalGuidebook {
        public final ForgeConfigSpec.DoubleValue maxRadius;
        public final ForgeConfigSpec.DoubleValue ratioDivisor;

        public AnimalGuidebook(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 兽友指南（原生存者卷轴效果）----").push("animal_guidebook");

            // By the formula in its text, with K = 3 a player with 3 servants transfers 3 / 6 =
            // 0.5 of the damage, and with 9 servants transfers 9 / 12 = 0.75. The 0.1 floor keeps
            // the denominator above zero even with no servants, so that case yields a ratio of 0
            // instead of dividing by zero.
            ratioDivisor = builder.comment(
                            "伤害转移比例公式分母 K（反比例 ratio = servantCount / (servantCount + K)）",
                            "值越大，同等仆从数下转移比例越低。",
                            "[默认: 3.0]")
                    .defineInRange("ratioDivisor", 3.0, 0.1, 100.0);

            // Forge checks the value stored in the file against these bounds (1 to 256 blocks)
            // when the config loads.
            maxRadius = builder.comment("伤害转移的最大作用半径（格） [默认: 24.0]")
                    .defineInRange("maxRadius", 24.0, 1.0, 256.0);

            // Closes the animal_guidebook section. Every constructor below repeats this
            // push-then-pop pairing so the next group starts at the same level instead of nesting
            // inside this one.
            builder.pop();
        }
    }

    /**
     * Holds the bonus that applies against targets whose health is large relative to the player's,
     * under the_twist.
     */
    public static class TheTwist {
        public final ForgeConfigSpec.DoubleValue hugeHealthDamageMultiplier;
        public final ForgeConfigSpec.DoubleValue hugeHealthThreshold;

        public TheTwist(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 倒转之启 ----").push("the_twist");

            // A multiplier of 0.0 is inside the range, so a config can zero out damage against
            // qualifying targets. Values above 1.0 amplify it.
            hugeHealthDamageMultiplier = builder.comment("对高血量目标（血量大于阈值时）的伤害倍率 [默认: 1.5]")
                    .defineInRange("hugeHealthDamageMultiplier", 1.5, 0.0, 100.0);

            // The threshold is a ratio of maximum healths. With a player at 20 max health and the
            // default 5.0, only targets above 100 max health count as high-health and receive the
            // 1.5 multiplier.
            hugeHealthThreshold = builder.comment("高血量判定阈值（目标最大生命 / 玩家最大生命） [默认: 5.0]")
                    .defineInRange("hugeHealthThreshold", 5.0, 1.0, 1000.0);

            builder.pop();
        }
    }

    /**
     * Holds the fire, corrosion and extra invulnerability settings for the_bless, with all five
     * values stored as integers.
     */
    public static class TheBless {
        public final ForgeConfigSpec.IntValue fireSeconds;
        public final ForgeConfigSpec.IntValue corrosionChanceDenominator;
        public final ForgeConfigSpec.IntValue corrosionDuration;
        public final ForgeConfigSpec.IntValue playerInvulExtra;
        public final ForgeConfigSpec.IntValue servantInvulExtra;

        public TheBless(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 恩惠之典 ----").push("the_bless");

            // Zero is allowed, which gives a 0-second burn for that attack.
            fireSeconds = builder.comment("攻击使目标着火的秒数 [默认: 8]")
                    .defineInRange("fireSeconds", 8, 0, 100);

            // The chance is 1 in this value. A value of 1 means every attack corrodes, 2 gives
            // 50%, and the default 6 gives about 16.7%. The minimum of 1 keeps the denominator
            // from reaching zero.
            corrosionChanceDenominator = builder.comment("腐蚀概率分母（1/x，默认 6 = 16.7%） [默认: 6]")
                    .defineInRange("corrosionChanceDenominator", 6, 1, 100);

            // 80 ticks at 20 ticks per second is 4 seconds. The 72000 ceiling is one hour.
            corrosionDuration = builder.comment("腐蚀效果时长（ticks） [默认: 80]")
                    .defineInRange("corrosionDuration", 80, 1, 72000);

            // Player and servant extra invulnerability are separate keys with equal defaults, so
            // raising one does not change the other.
            playerInvulExtra = builder.comment("玩家额外无敌帧 [默认: 15]")
                    .defineInRange("playerInvulExtra", 15, 0, 200);

            servantInvulExtra = builder.comment("仆从额外无敌帧 [默认: 15]")
                    .defineInRange("servantInvulExtra", 15, 0, 200);

            builder.pop();
        }
    }

    /**
     * Holds the distance limit and the reduced transfer factor used when the animal guidebook is
     * also carried, under hunter_guidebook.
     */
    public static class HunterGuidebook {
        public final ForgeConfigSpec.DoubleValue maxDistance;
        public final ForgeConfigSpec.DoubleValue damageFactorWithAnimalBook;

        public HunterGuidebook(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 野猎手册 ----").push("hunter_guidebook");

            // This has the same default of 24 blocks as AnimalGuidebook.maxRadius but is a
            // separate key in a separate section. The two can drift apart.
            maxDistance = builder.comment("伤害转移的最大作用距离（格） [默认: 24.0]")
                    .defineInRange("maxDistance", 24.0, 1.0, 256.0);

            // Capped at 1.0, so the amount moved to the player can be reduced but not amplified.
            // At the default, 10 damage becomes 5.
            damageFactorWithAnimalBook = builder.comment("携带兽友指南时向玩家转移的伤害倍率 [默认: 0.5]")
                    .defineInRange("damageFactorWithAnimalBook", 0.5, 0.0, 1.0);

            builder.pop();
        }
    }

    /**
     * Holds eight global attribute bonuses for the_infinitum. Three of them are multiplier-on-base
     * values, and the rest are flat additions to multiplier-style or resistance attributes.
     */
    public static class TheInfinitum {
        public final ForgeConfigSpec.DoubleValue armorBonus;
        public final ForgeConfigSpec.DoubleValue toughnessBonus;
        public final ForgeConfigSpec.DoubleValue maxHealthBonus;
        public final ForgeConfigSpec.DoubleValue magicDamageBonus;
        public final ForgeConfigSpec.DoubleValue finalDamageBonus;
        public final ForgeConfigSpec.DoubleValue servantFinalDamageBonus;
        public final ForgeConfigSpec.IntValue servantInvulReduction;
        public final ForgeConfigSpec.DoubleValue knockbackResistance;

        public TheInfinitum(ForgeConfigSpec.Builder builder) {
            // This multi-line text attaches to the the_infinitum section header in the generated
            // file. The percentages it lists repeat the defaults below only as text, so editing a
            // default here does not update this description.
            builder.comment(
                    "---- 无止之言（重做：全局属性加成）----",
                    "",
                    "[重做说明]",
                    "不再检查具体饰品联动，直接给予玩家一小堆全局百分比属性加成。",
                    "所有加成无条件生效，无需额外物品。",
                    "",
                    "属性清单：",
                    "  护甲              +5%  (MULTIPLY_BASE)",
                    "  韧性              +5%  (MULTIPLY_BASE)",
                    "  最大生命值        +5%  (MULTIPLY_BASE)",
                    "  魔法伤害乘数      +5%  (ADDITION)",
                    "  最终伤害乘数      +3%  (ADDITION)",
                    "  仆从最终伤害      +5%  (ADDITION)",
                    "  仆从无敌帧削减    +3   (ADDITION)",
                    "  击退抗性          +0.2 (ADDITION)"
            ).push("the_infinitum");

            // Labelled MULTIPLY_BASE. Under that attribute operation, a base armor of 10 with 0.05
            // gains 0.5 points. Modifiers that add flat armor are not multiplied by it.
            armorBonus = builder.comment("护甲加成（MULTIPLY_BASE） [默认: 0.05 = +5%]")
                    .defineInRange("armorBonus", 0.05, 0.0, 10.0);

            toughnessBonus = builder.comment("韧性加成（MULTIPLY_BASE） [默认: 0.05 = +5%]")
                    .defineInRange("toughnessBonus", 0.05, 0.0, 10.0);

            maxHealthBonus = builder.comment("最大生命值加成（MULTIPLY_BASE） [默认: 0.05 = +5%]")
                    .defineInRange("maxHealthBonus", 0.05, 0.0, 10.0);

            // Labelled ADDITION, so 0.05 is added directly to the magic damage multiplier
            // attribute, for example raising 1.0 to 1.05.
            magicDamageBonus = builder.comment("魔法伤害乘数加成（ADDITION） [默认: 0.05 = +5%]")
                    .defineInRange("magicDamageBonus", 0.05, 0.0, 10.0);

            finalDamageBonus = builder.comment("最终伤害乘数加成（ADDITION） [默认: 0.03 = +3%]")
                    .defineInRange("finalDamageBonus", 0.03, 0.0, 10.0);

            servantFinalDamageBonus = builder.comment("仆从最终伤害加成（ADDITION） [默认: 0.05 = +5%]")
                    .defineInRange("servantFinalDamageBonus", 0.05, 0.0, 10.0);

            // Stored as an integer because it subtracts whole invulnerability ticks. The range is
            // 0 to 100.
            servantInvulReduction = builder.comment("仆从无敌帧削减（ADDITION） [默认: 3]")
                    .defineInRange("servantInvulReduction", 3, 0, 100);

            // Capped at 1.0 because knockback resistance reaches full immunity at 1.0. The default
            // of 0.2 stacks with other sources.
            knockbackResistance = builder.comment("击退抗性（ADDITION） [默认: 0.2]")
                    .defineInRange("knockbackResistance", 0.2, 0.0, 1.0);

            builder.pop();
        }
    }

    /**
     * Holds one value for black_book.
     */
    public static class BlackBook {
        public final ForgeConfigSpec.DoubleValue soulRegenRatio;

        public BlackBook(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 黑暗秘典（暗夜立方内容物）----").push("black_book");

            // Its text reads the value on a 0 to 100 percent scale, so the default 0.2 is a
            // fraction of one percent under that reading, not 20 percent.
            soulRegenRatio = builder.comment("灵魂再生比率加成（0-100，表示百分比） [默认: 0.2]")
                    .defineInRange("soulRegenRatio", 0.2, 0.0, 100.0);

            builder.pop();
        }
    }

    /**
     * Holds one effect level for witches_brew.
     */
    public static class WitchesBrew {
        public final ForgeConfigSpec.IntValue bottlingAmplifier;

        public WitchesBrew(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 女巫酿造学（暗夜立方内容物）----").push("witches_brew");

            // An amplifier of 0 is the first effect level, so the default gives level I. The 255
            // ceiling matches the largest amplifier the shared ranges accept.
            bottlingAmplifier = builder.comment("「瓶装」效果等级（NightCube 内容物） [默认: 0]")
                    .defineInRange("bottlingAmplifier", 0, 0, 255);

            builder.pop();
        }
    }

    /**
     * Holds an extra slot count for void_tome.
     */
    public static class VoidTome {
        public final ForgeConfigSpec.IntValue bonusSlots;

        public VoidTome(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 虚无之书 ----").push("void_tome");

            // Per TheCube's description, slot bonuses from items like this are summed and then
            // multiplied by its contentBoostMultiplier and floored. This 2 plus CosmicScroll's 1
            // gives 3 × 1.75 = 5.25, which becomes 5 slots.
            bonusSlots = builder.comment("额外槽位数量 [默认: 2]")
                    .defineInRange("bonusSlots", 2, 0, 10);

            builder.pop();
        }
    }

    /**
     * Holds two coefficient-and-divisor pairs for servant damage and servant invulnerability,
     * under unholy_scroll_content.
     */
    public static class UnholyScrollContent {
        public final ForgeConfigSpec.DoubleValue servantDamageCoefficient;
        public final ForgeConfigSpec.DoubleValue servantDamageDivisor;
        public final ForgeConfigSpec.DoubleValue servantInvulCoefficient;
        public final ForgeConfigSpec.DoubleValue servantInvulDivisor;

        public UnholyScrollContent(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 不洁卷轴 ----").push("unholy_scroll_content");

            servantDamageCoefficient = builder.comment("仆从伤害乘数公式前系数（乘法模式 MULTIPLY_BASE） [默认: 2.5]")
                    .defineInRange("servantDamageCoefficient", 2.5, 0.0, 100.0);

            // The 1.0 floor keeps this divisor away from zero, so no configured value can make it
            // divide by zero.
            servantDamageDivisor = builder.comment("仆从伤害乘数公式分母 [默认: 60.0]")
                    .defineInRange("servantDamageDivisor", 60.0, 1.0, 10000.0);

            servantInvulCoefficient = builder.comment("仆从无敌帧削减公式前系数（乘法模式 MULTIPLY_BASE） [默认: 0.85]")
                    .defineInRange("servantInvulCoefficient", 0.85, 0.0, 100.0);

            // This divisor has the same 1.0 floor as the damage divisor, and a default of 100
            // instead of 60.
            servantInvulDivisor = builder.comment("仆从无敌帧削减公式分母 [默认: 100.0]")
                    .defineInRange("servantInvulDivisor", 100.0, 1.0, 10000.0);

            builder.pop();
        }
    }

    /**
     * Holds the chain-lightning base values plus the adjustments for thunderstorms and for holding
     * the storm staff, under thunder_scroll_content.
     */
    public static class ThunderScrollContent {
        public final ForgeConfigSpec.IntValue baseJumps;
        public final ForgeConfigSpec.DoubleValue baseRadius;
        public final ForgeConfigSpec.DoubleValue baseDamageMultiplier;
        public final ForgeConfigSpec.DoubleValue chainDecay;
        public final ForgeConfigSpec.DoubleValue waterDecay;
        public final ForgeConfigSpec.DoubleValue thunderRadiusBonus;
        public final ForgeConfigSpec.DoubleValue thunderJumpsMultiplier;
        public final ForgeConfigSpec.DoubleValue thunderDamageMultiplier;
        public final ForgeConfigSpec.DoubleValue staffJumpsMultiplier;
        public final ForgeConfigSpec.DoubleValue staffRadiusMultiplier;
        public final ForgeConfigSpec.DoubleValue staffDamageMultiplier;

        public ThunderScrollContent(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 万钧之护卷轴 ----").push("thunder_scroll_content");

            // At least one jump is required by the range. During a thunderstorm the default 4
            // scaled by 1.5 gives 6. Applying the staff's 1.25 on top as well gives 7.5 before any
            // rounding.
            baseJumps = builder.comment("闪电链基础跳跃次数 [默认: 4]")
                    .defineInRange("baseJumps", 4, 1, 100);

            baseRadius = builder.comment("闪电链基础索敌半径 [默认: 6.0]")
                    .defineInRange("baseRadius", 6.0, 1.0, 128.0);

            // This is the first hit's share of the source damage. With 0.8 and 10 source damage
            // the first target takes 8.
            baseDamageMultiplier = builder.comment("闪电链基础伤害倍率 [默认: 0.8]")
                    .defineInRange("baseDamageMultiplier", 0.8, 0.0, 100.0);

            // Applied once per jump, so from the 0.8 start the hits go 0.8, 0.56, 0.392 and so on.
            // At 0.0 the chain deals nothing after the first hit, and at 1.0 there is no falloff.
            chainDecay = builder.comment("每次跳跃伤害衰减倍率 [默认: 0.7]")
                    .defineInRange("chainDecay", 0.7, 0.0, 1.0);

            // Kept at or below 1.0, so a jump through water can weaken the chain but cannot
            // strengthen it.
            waterDecay = builder.comment("水中跳跃时的伤害衰减倍率 [默认: 0.9]")
                    .defineInRange("waterDecay", 0.9, 0.0, 1.0);

            // The radius bonus is added, unlike the other thunderstorm values, which multiply. The
            // default 6.0 becomes 7.5 in a storm.
            thunderRadiusBonus = builder.comment("雷雨天半径额外增加量 [默认: 1.5]")
                    .defineInRange("thunderRadiusBonus", 1.5, 0.0, 64.0);

            // Jump and radius multipliers have a floor of 1.0, so storms and the staff can only
            // extend the chain. The damage multipliers start at 0.0 and can therefore also shrink
            // it.
            thunderJumpsMultiplier = builder.comment("雷雨天跳跃次数乘数 [默认: 1.5]")
                    .defineInRange("thunderJumpsMultiplier", 1.5, 1.0, 10.0);

            thunderDamageMultiplier = builder.comment("雷雨天伤害倍率乘数 [默认: 1.25]")
                    .defineInRange("thunderDamageMultiplier", 1.25, 0.0, 10.0);

            staffJumpsMultiplier = builder.comment("持风暴法杖时跳跃次数乘数 [默认: 1.25]")
                    .defineInRange("staffJumpsMultiplier", 1.25, 1.0, 10.0);

            // If the storm bonus and the staff are both applied, the radius becomes (6.0 + 1.5) ×
            // 1.25 = 9.375 blocks.
            staffRadiusMultiplier = builder.comment("持风暴法杖时半径乘数 [默认: 1.25]")
                    .defineInRange("staffRadiusMultiplier", 1.25, 1.0, 10.0);

            staffDamageMultiplier = builder.comment("持风暴法杖时伤害倍率乘数 [默认: 1.25]")
                    .defineInRange("staffDamageMultiplier", 1.25, 0.0, 10.0);

            builder.pop();
        }
    }

    /**
     * Holds the luck-to-looting conversion, the servant share of the ring's damage boost, and the
     * haste given to prisoner servants, under avarice_scroll_content.
     */
    public static class AvariceScrollContent {
        public final ForgeConfigSpec.DoubleValue luckToLootingDivisor;
        public final ForgeConfigSpec.DoubleValue servantDamageMultiplier;
        public final ForgeConfigSpec.IntValue prisonerHasteAmplifier;
        public final ForgeConfigSpec.IntValue prisonerHasteDuration;

        public AvariceScrollContent(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 无尽贪婪卷轴 ----").push("avarice_scroll_content");

            // With 7 luck and the default 2.5, looting is floor(2.8) = 2. The 0.5 floor keeps the
            // divisor positive.
            luckToLootingDivisor = builder.comment("looting = floor(luck / divisor) [默认: 2.5]")
                    .defineInRange("luckToLootingDivisor", 2.5, 0.5, 100.0);

            // Under the formula in its text, a player boost of 0.4 makes servants deal ×1.2 at the
            // default 0.5, while the player deals ×1.4. At 0.0 servants get no boost.
            servantDamageMultiplier = builder.comment(
                            "与 enigmaticaddons:avarice_ring 联动时仆从伤害加成倍率（相对于原版玩家伤害加成）。",
                            "原版公式：damage *= 1 + getDamageBoost(player)",
                            "仆从公式：damage *= 1 + getDamageBoost(player) × servantDamageMultiplier",
                            "默认 0.5 表示仆从获得原版玩家伤害加成的一半效果。设为 1.0 则与原版一致。",
                            "[默认: 0.5]")
                    .defineInRange("servantDamageMultiplier", 0.5, 0.0, 10.0);

            // The amplifier counts from 0, so the default 2 is level III.
            prisonerHasteAmplifier = builder.comment(
                            "囚犯仆从获得的急迫效果等级（0=急迫I, 1=IE, 2=III级, ...）",
                            "[默认: 2 = III级]")
                    .defineInRange("prisonerHasteAmplifier", 2, 0, 255);

            // The 10-tick minimum matches the refresh period its text states, so even the shortest
            // allowed duration does not run out between refreshes. The default 40 leaves slack for
            // that refresh.
            prisonerHasteDuration = builder.comment(
                            "囚犯仆从获得的急迫效果时长（ticks，每10 tick刷新）",
                            "[默认: 40]")
                    .defineInRange("prisonerHasteDuration", 40, 10, 72000);

            builder.pop();
        }
    }

    /**
     * Holds the aether shield threshold, revive cooldown, luck and slot bonus values for
     * cosmic_scroll.
     */
    public static class CosmicScroll {
        public final ForgeConfigSpec.DoubleValue shieldThresholdMultiplier;
        public final ForgeConfigSpec.IntValue reviveCooldownSeconds;
        public final ForgeConfigSpec.DoubleValue luckBonus;
        public final ForgeConfigSpec.IntValue bonusSlots;

        public CosmicScroll(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 建筑师的青睐 ----").push("cosmic_scroll");

            shieldThresholdMultiplier = builder.comment("以太护盾触发阈值倍率 [默认: 1.5]")
                    .defineInRange("shieldThresholdMultiplier", 1.5, 0.0, 100.0);

            // The cooldown is given in seconds, not ticks. The default 600 is 12000 ticks, and 0
            // removes the cooldown.
            reviveCooldownSeconds = builder.comment("复活冷却时间（秒） [默认: 600 = 10分钟]")
                    .defineInRange("reviveCooldownSeconds", 600, 0, 100000);

            luckBonus = builder.comment("幸运值加成 [默认: 3.0]")
                    .defineInRange("luckBonus", 3.0, 0.0, 100.0);

            // This shares the key name bonusSlots with VoidTome, but it lives in the cosmic_scroll
            // section, so the two are independent entries.
            bonusSlots = builder.comment("额外槽位数量 [默认: 1]")
                    .defineInRange("bonusSlots", 1, 0, 10);

            builder.pop();
        }
    }

    /**
     * Holds the post-revival duration and the servant scatter radius for escape_scroll.
     */
    public static class EscapeScroll {
        public final ForgeConfigSpec.IntValue cooldownTicks;
        public final ForgeConfigSpec.IntValue teleportRadius;

        public EscapeScroll(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 死后召回卷轴 ----").push("escape_scroll");

            // Despite the key name, its text describes this as the duration of the effect applied
            // after surviving death. 6000 ticks is 300 seconds.
            cooldownTicks = builder.comment("免死后缚骨效果时长（ticks） [默认: 6000 = 5分钟]")
                    .defineInRange("cooldownTicks", 6000, 1, 72000);

            // The radius is a whole number of blocks, from 1 to 256.
            teleportRadius = builder.comment("免死后仆从随机传送半径（格） [默认: 32]")
                    .defineInRange("teleportRadius", 32, 1, 256);

            builder.pop();
        }
    }

    /**
     * Holds the height-to-damage scaling for wind_book_content.
     */
    public static class WindBookContent {
        public final ForgeConfigSpec.IntValue heightThreshold;
        public final ForgeConfigSpec.DoubleValue maxHeightBonus;

        public WindBookContent(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 烈风之书（NightCube 专属）----").push("wind_book_content");

            // The full bonus is reached at this height difference. The minimum of 1 means a height
            // difference of zero is never the full-bonus point.
            heightThreshold = builder.comment("达到满增伤所需的高度差（格） [默认: 12]")
                    .defineInRange("heightThreshold", 12, 1, 256);

            // 1.0 stands for +100%, so at the threshold height damage doubles, and 0.0 turns the
            // bonus off.
            maxHeightBonus = builder.comment("最大增伤倍率（1.0 = +100%） [默认: 1.0]")
                    .defineInRange("maxHeightBonus", 1.0, 0.0, 10.0);

            builder.pop();
        }
    }

    /**
     * Holds the hellfire max-health damage for bygone_book_content.
     */
    public static class BygoneBookContent {
        public final ForgeConfigSpec.DoubleValue hellfireMaxHealthPct;
        public final ForgeConfigSpec.DoubleValue hellfireDamageMultiplier;

        public BygoneBookContent(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 过往之书（NightCube 专属）----").push("bygone_book_content");

            // Read with the multiplier below, the extra damage against a 400-max-health target is
            // 400 × 0.005 × 1.5 = 3.
            hellfireMaxHealthPct = builder.comment("狱火额外造成目标最大生命值百分比伤害 [默认: 0.005 = 0.5%]")
                    .defineInRange("hellfireMaxHealthPct", 0.005, 0.0, 1.0);

            hellfireDamageMultiplier = builder.comment("该百分比伤害的倍率 [默认: 1.5]")
                    .defineInRange("hellfireDamageMultiplier", 1.5, 0.0, 100.0);

            builder.pop();
        }
    }

    /**
     * Holds the damage reduction while casting and a switch for the tormentor summon, under
     * vizier_book_content.
     */
    public static class VizierBookContent {
        public final ForgeConfigSpec.DoubleValue shieldDamageReduction;
        public final ForgeConfigSpec.BooleanValue tormentorEnabled;

        public VizierBookContent(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 宰相之书（NightCube 专属）----").push("vizier_book_content");

            // The value is the fraction removed. 0.6 turns 10 incoming damage into 4, and 1.0
            // blocks all of it while charging.
            shieldDamageReduction = builder.comment("施法蓄力时的伤害减免率（0.6 = 减伤 60%） [默认: 0.6]")
                    .defineInRange("shieldDamageReduction", 0.6, 0.0, 1.0);

            // Defined with define, not defineInRange, so no bounds apply. Forge only checks that
            // the stored value is a boolean.
            tormentorEnabled = builder.comment("是否启用「恼鬼聚晶 → 召唤折磨仆从」替换 [默认: true]")
                    .define("tormentorEnabled", true);

            builder.pop();
        }
    }

    /**
     * Holds the chance, per-hit amount, cap, curse count limit and curve multiplier for curse
     * weakening, under cursed_scroll.
     */
    public static class CursedScroll {
        public final ForgeConfigSpec.DoubleValue triggerChance;
        public final ForgeConfigSpec.DoubleValue basePerHit;
        public final ForgeConfigSpec.DoubleValue baseCap;
        public final ForgeConfigSpec.IntValue maxEffectiveCurses;
        public final ForgeConfigSpec.DoubleValue sqrtMultiplier;

        public CursedScroll(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 千咒卷轴 ----").push("cursed_scroll");

            triggerChance = builder.comment("每次攻击触发诅咒削弱的概率 (0.0~1.0) [默认: 0.5]")
                    .defineInRange("triggerChance", 0.5, 0.0, 1.0);

            // With a 0.01 base and a 0.10 cap, ten successful reductions at the base rate reach
            // the cap. At the 0.5 trigger chance that takes about twenty hits on average.
            basePerHit = builder.comment("基础每次削减比例 (0.0~1.0) [默认: 0.01]")
                    .defineInRange("basePerHit", 0.01, 0.0, 1.0);

            baseCap = builder.comment("基础削减封顶比例 (0.0~1.0) [默认: 0.10]")
                    .defineInRange("baseCap", 0.10, 0.0, 1.0);

            // The minimum of 1 keeps at least one curse in the strength calculation. Curses beyond
            // this count add nothing.
            maxEffectiveCurses = builder.comment("参与强度计算的诅咒数上限 [默认: 20]")
                    .defineInRange("maxEffectiveCurses", 20, 1, 100);

            sqrtMultiplier = builder.comment("sqrt 衰减曲线乘数 [默认: 0.35]")
                    .defineInRange("sqrtMultiplier", 0.35, 0.0, 1.0);

            builder.pop();
        }
    }

    /**
     * Holds three effect levels, a neutrality threshold and a drop chance, under
     * spider_specimen_book.
     */
    public static class SpiderSpecimenBook {
        public final ForgeConfigSpec.IntValue venomousAmplifier;
        public final ForgeConfigSpec.IntValue ralliedAmplifier;
        public final ForgeConfigSpec.IntValue ironHideAmplifier;
        public final ForgeConfigSpec.DoubleValue neutralHealthThreshold;
        public final ForgeConfigSpec.DoubleValue lootChance;

        public SpiderSpecimenBook(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 蜘蛛标本册 ----").push("spider_specimen_book");

            venomousAmplifier = builder.comment("毒手效果等级 [默认: 0]")
                    .defineInRange("venomousAmplifier", 0, 0, 255);

            // Levels count from amplifier 0, so the default 3 is level IV and the iron hide
            // default 1 is level II.
            ralliedAmplifier = builder.comment("RALLIED 效果等级 [默认: 3]")
                    .defineInRange("ralliedAmplifier", 3, 0, 255);

            ironHideAmplifier = builder.comment("IRON_HIDE 效果等级 [默认: 1]")
                    .defineInRange("ironHideAmplifier", 1, 0, 255);

            // With a 20-max-health player and 2.5, spiders with up to 50 max health stay neutral.
            // A threshold of 0.0 is allowed and leaves no spider qualifying.
            neutralHealthThreshold = builder.comment(
                            "蜘蛛中立血量阈值（倍率），",
                            "蜘蛛最大生命 ≤ 玩家最大生命 × 此值时中立效果生效。",
                            "[默认: 2.5]")
                    .defineInRange("neutralHealthThreshold", 2.5, 0.0, 100.0);

            // This is a probability per kill: 0.5 is a half chance, and 1.0 makes every kill drop
            // the book.
            lootChance = builder.comment("击杀育母蜘蛛掉落蜘蛛标本册的概率（0.0~1.0） [默认: 0.50 = 50%]")
                    .defineInRange("lootChance", 0.5, 0.0, 1.0);

            builder.pop();
        }
    }

    /**
     * Holds the damage-boost cap, the level cap, and separate player and servant factors, under
     * cursed_xp_scroll.
     */
    public static class CursedXPScroll {
        public final ForgeConfigSpec.DoubleValue damageBoostLimit;
        public final ForgeConfigSpec.IntValue xpLevelUpperLimit;
        public final ForgeConfigSpec.DoubleValue playerDamageFactor;
        public final ForgeConfigSpec.DoubleValue servantDamageFactor;

        public CursedXPScroll(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 无知诅咒卷轴 ----").push("cursed_xp_scroll");

            // The cap is given in percent units, so 100.0 means +100%, not a hundredfold.
            damageBoostLimit = builder.comment("伤害加成上限（百分比） [默认: 100.0]")
                    .defineInRange("damageBoostLimit", 100.0, 0.0, 10000.0);

            xpLevelUpperLimit = builder.comment("经验等级上限（超过后不再提升） [默认: 1000]")
                    .defineInRange("xpLevelUpperLimit", 1000, 1, 100000);

            // Player and servant factors scale the same base bonus. At the defaults servants get
            // four times the player's share: 1.0 against 0.25.
            playerDamageFactor = builder.comment("玩家伤害加成系数（基础加成的倍数） [默认: 0.25]")
                    .defineInRange("playerDamageFactor", 0.25, 0.0, 10.0);

            servantDamageFactor = builder.comment("仆从伤害加成系数（基础加成的倍数） [默认: 1.0]")
                    .defineInRange("servantDamageFactor", 1.0, 0.0, 10.0);

            builder.pop();
        }
    }

    /**
     * Holds twenty values for fabulous_scroll: the staff multiplier, cushion, death wind burst,
     * cyclone, wind blast, player and servant wind blades, fall damage and the cyclone count
     * limit.
     */
    public static class FabulousScroll {
        public final ForgeConfigSpec.DoubleValue staffBonusMultiplier;
        public final ForgeConfigSpec.DoubleValue cushionRadius;
        public final ForgeConfigSpec.IntValue cushionDuration;
        public final ForgeConfigSpec.DoubleValue windHornRadius;
        public final ForgeConfigSpec.IntValue windHornDuration;
        public final ForgeConfigSpec.IntValue windHornPotency;
        public final ForgeConfigSpec.DoubleValue cycloneChance;
        public final ForgeConfigSpec.IntValue cyclonePotency;
        public final ForgeConfigSpec.IntValue cycloneDuration;
        public final ForgeConfigSpec.DoubleValue cycloneRadius;
        public final ForgeConfigSpec.DoubleValue windBlastChance;
        public final ForgeConfigSpec.IntValue windBlastRange;
        public final ForgeConfigSpec.DoubleValue playerRazorChance;
        public final ForgeConfigSpec.DoubleValue playerRazorDamageRatio;
        public final ForgeConfigSpec.DoubleValue playerRazorRadius;
        public final ForgeConfigSpec.DoubleValue servantRazorChance;
        public final ForgeConfigSpec.DoubleValue servantRazorDamageRatio;
        public final ForgeConfigSpec.DoubleValue servantRazorRadius;
        public final ForgeConfigSpec.DoubleValue fallDamageMultiplier;
        public final ForgeConfigSpec.IntValue cycloneMaxCount;

        public FabulousScroll(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 创造者的恩赐（数值已削弱30%） ----").push("fabulous_scroll");

            staffBonusMultiplier = builder.comment("风之法杖加成倍数 [默认: 1.20]")
                    .defineInRange("staffBonusMultiplier", 1.20, 0.0, 10.0);
            cushionRadius = builder.comment("摔落缓冲气垫半径 [默认: 1.50]")
                    .defineInRange("cushionRadius", 1.50, 0.0, 100.0);
            // 85 ticks is 4.25 seconds of cushion.
            cushionDuration = builder.comment("缓冲气垫持续时长（ticks） [默认: 85]")
                    .defineInRange("cushionDuration", 85, 1, 72000);
            windHornRadius = builder.comment("死亡风爆半径 [默认: 3.0]")
                    .defineInRange("windHornRadius", 3.0, 0.0, 100.0);
            windHornDuration = builder.comment("死亡风爆持续时长（ticks） [默认: 5]")
                    .defineInRange("windHornDuration", 5, 1, 72000);
            windHornPotency = builder.comment("死亡风爆伤害基础值 [默认: 1]")
                    .defineInRange("windHornPotency", 1, 0, 10000);
            // Each servant hurt event rolls against this chance, so frequent hits spawn cyclones
            // often. cycloneMaxCount is the limit that bounds how many accumulate.
            cycloneChance = builder.comment("仆从受伤时生成龙卷风概率 [默认: 0.20]")
                    .defineInRange("cycloneChance", 0.20, 0.0, 1.0);
            cyclonePotency = builder.comment("龙卷风基础伤害 [默认: 2]")
                    .defineInRange("cyclonePotency", 2, 0, 10000);
            cycloneDuration = builder.comment("龙卷风持续时长（ticks） [默认: 350]")
                    .defineInRange("cycloneDuration", 350, 1, 72000);
            cycloneRadius = builder.comment("龙卷风基础半径 [默认: 0.90]")
                    .defineInRange("cycloneRadius", 0.90, 0.0, 100.0);
            windBlastChance = builder.comment("仆从受伤时吹飞周围敌人概率 [默认: 0.08]")
                    .defineInRange("windBlastChance", 0.08, 0.0, 1.0);
            // The wind blast range is an integer count of blocks with a minimum of 1, unlike the
            // decimal radii around it.
            windBlastRange = builder.comment("吹飞范围 [默认: 2]")
                    .defineInRange("windBlastRange", 2, 1, 100);
            playerRazorChance = builder.comment("玩家攻击触发风刃概率 [默认: 0.30]")
                    .defineInRange("playerRazorChance", 0.30, 0.0, 1.0);
            // The blade deals a share of the triggering attack. A 10-damage player hit gives 3.5,
            // and a 10-damage servant hit gives 7 at its 0.70 ratio.
            playerRazorDamageRatio = builder.comment("玩家风刃伤害比例（相对攻击伤害） [默认: 0.35]")
                    .defineInRange("playerRazorDamageRatio", 0.35, 0.0, 100.0);
            playerRazorRadius = builder.comment("玩家风刃半径 [默认: 0.55]")
                    .defineInRange("playerRazorRadius", 0.55, 0.0, 100.0);
            servantRazorChance = builder.comment("仆从攻击触发风刃概率 [默认: 0.40]")
                    .defineInRange("servantRazorChance", 0.40, 0.0, 1.0);
            servantRazorDamageRatio = builder.comment("仆从风刃伤害比例（相对攻击伤害） [默认: 0.70]")
                    .defineInRange("servantRazorDamageRatio", 0.70, 0.0, 100.0);
            servantRazorRadius = builder.comment("仆从风刃半径 [默认: 0.55]")
                    .defineInRange("servantRazorRadius", 0.55, 0.0, 100.0);
            // This multiplies fall damage within 0.0 to 1.0. 0.0 gives full immunity, and 0.5
            // halves a 6-damage fall to 3.
            fallDamageMultiplier = builder.comment("摔落伤害倍率（0=完全免疫） [默认: 0.0]")
                    .defineInRange("fallDamageMultiplier", 0.0, 0.0, 1.0);

            // The count is per player. Within the accepted range of 0 to 1000, only 0 selects the
            // unlimited case its text describes, and the default allows ten cyclones at once.
            cycloneMaxCount = builder.comment(
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                            " 龙卷风数量上限",
                            "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                            "",
                            "同一玩家同时存在的龙卷风数量上限。",
                            "防止仆从高频受伤时刷出过多龙卷风（有玩家反馈刷到1400+）。",
                            "设为 0 或负数表示不限制。 [默认: 10]")
                    .defineInRange("cycloneMaxCount", 10, 0, 1000);

            builder.pop();
        }
    }

    /**
     * Holds the void shock, per-curse scaling, servant buff and void bomb values, under
     * violence_scroll.
     */
    public static class ViolenceScroll {
        public final ForgeConfigSpec.DoubleValue voidShockChance;
        public final ForgeConfigSpec.DoubleValue curseDamageFactor;
        public final ForgeConfigSpec.DoubleValue voidShockExtraRadius;
        public final ForgeConfigSpec.DoubleValue servantBuffChance;
        public final ForgeConfigSpec.IntValue servantBuffBaseDuration;
        public final ForgeConfigSpec.IntValue servantBuffDurationPerCurse;
        public final ForgeConfigSpec.DoubleValue voidBombChance;

        public ViolenceScroll(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 暴戾之咒 ----").push("violence_scroll");

            voidShockChance = builder.comment("攻击触发虚空震击概率 [默认: 0.30]")
                    .defineInRange("voidShockChance", 0.30, 0.0, 1.0);
            // If each curse adds this amount linearly, four curses give +0.60 damage.
            curseDamageFactor = builder.comment("每层诅咒伤害增幅 [默认: 0.15]")
                    .defineInRange("curseDamageFactor", 0.15, 0.0, 10.0);
            voidShockExtraRadius = builder.comment("虚空震击额外半径 [默认: 0.4]")
                    .defineInRange("voidShockExtraRadius", 0.4, 0.0, 100.0);
            servantBuffChance = builder.comment("仆从受伤触发增益概率 [默认: 0.20]")
                    .defineInRange("servantBuffChance", 0.20, 0.0, 1.0);
            // Read as base plus a per-curse step, a servant buff with 4 curses lasts 50 + 4 × 15 =
            // 110 ticks, which is 5.5 seconds.
            servantBuffBaseDuration = builder.comment("仆从增益基础时长（ticks） [默认: 50]")
                    .defineInRange("servantBuffBaseDuration", 50, 1, 72000);
            servantBuffDurationPerCurse = builder.comment("每层诅咒增加时长（ticks） [默认: 15]")
                    .defineInRange("servantBuffDurationPerCurse", 15, 1, 72000);
            voidBombChance = builder.comment("攻击触发虚空炸弹概率 [默认: 0.12]")
                    .defineInRange("voidBombChance", 0.12, 0.0, 1.0);

            builder.pop();
        }
    }

    /**
     * Holds the insight level for xp_scroll. The default amplifier 2 is level III.
     */
    public static class XpScroll {
        public final ForgeConfigSpec.IntValue insightAmplifier;

        public XpScroll(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 永恒智慧卷轴 ----").push("xp_scroll");

            insightAmplifier = builder.comment("洞悉效果等级 [默认: 2]")
                    .defineInRange("insightAmplifier", 2, 0, 255);

            builder.pop();
        }
    }

    /**
     * Holds sixteen values for night_scroll: the night strength curve and floor, midnight and
     * fake-night buffs, damage bonuses, healing, equipment bonuses and damage-taken multipliers.
     */
    public static class NightScroll {
        public final ForgeConfigSpec.DoubleValue nightStrengthPower;
        public final ForgeConfigSpec.DoubleValue nightStrengthMin;
        public final ForgeConfigSpec.IntValue buffDuration;
        public final ForgeConfigSpec.IntValue buffAmplifier;
        public final ForgeConfigSpec.IntValue rallyingDuration;
        public final ForgeConfigSpec.IntValue rallyingAmplifier;
        public final ForgeConfigSpec.DoubleValue finalDamageMultiplier;
        public final ForgeConfigSpec.DoubleValue trueDamageRatio;
        public final ForgeConfigSpec.DoubleValue finalDamageMultiplierMidnight;
        public final ForgeConfigSpec.DoubleValue magicInvulBonus;
        public final ForgeConfigSpec.IntValue nightHealInterval;
        public final ForgeConfigSpec.DoubleValue nightHealPercent;
        public final ForgeConfigSpec.DoubleValue magicDamageMultiplierStaff;
        public final ForgeConfigSpec.DoubleValue servantDamageReductionNameless;
        public final ForgeConfigSpec.DoubleValue playerHurtMultiplier;
        public final ForgeConfigSpec.DoubleValue fakeNightHurtMultiplier;

        public NightScroll(ForgeConfigSpec.Builder builder) {
            // This block of text becomes the header of the night_scroll section in the generated
            // file. It has no effect on any value.
            builder.comment(
                    "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                    " 暗夜契约卷轴配置",
                    "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550",
                    "",
                    "核心机制：与暗夜立方共鸣，所有效果仅在夜晚激活状态下生效",
                    "- 夜色强度：随夜晚时间推移而增强的动态数值（0-1之间）",
                    "- 午夜爆发：每天0:00触发的短时间强力增益窗口",
                    "- 假夜晚：通过主动技能创造的夜晚状态，提供额外收益",
                    "- 月相系统：不同月相提供差异化的增益效果",
                    ""
            ).push("night_scroll");

            // Raising a strength of 0.5 to the default power 0.7 gives about 0.616, which lifts
            // low strengths. A power of 1.0 leaves them unchanged, and 0.0 turns every positive
            // strength into 1.
            nightStrengthPower = builder.comment(
                            "夜色强度指数系数",
                            "- 计算公式：boosted = strength^power",
                            "- 值越小，曲线越平缓，低强度时收益更高",
                            "- 值越大，曲线越陡峭，高强度时收益更高",
                            "- 推荐范围：0.5-0.9 [默认: 0.7]")
                    .defineInRange("nightStrengthPower", 0.7, 0.0, 10.0);

            // If the strength is raised to this floor whenever it falls below, a raw 0.2 becomes
            // 0.35. The floor range is capped at 1.0 because strength lives in 0 to 1.
            nightStrengthMin = builder.comment(
                            "夜色强度最低保底值",
                            "- 防止夜色强度过低时完全无效",
                            "- 取值范围：0.0-1.0 [默认: 0.35]")
                    .defineInRange("nightStrengthMin", 0.35, 0.0, 1.0);

            // Because the buff is re-applied every tick by its text, the duration only has to
            // outlast one tick. The default 40 leaves room for skipped ticks.
            buffDuration = builder.comment(
                            "午夜Buff效果持续时间（内部使用，无需调整）",
                            "- 该效果每刻都会重新添加，时长仅需保证不中断即可")
                    .defineInRange("buffDuration", 40, 1, 72000);

            // The amplifier counts from 0, so the default 3 is level IV.
            buffAmplifier = builder.comment(
                            "午夜Buff效果等级（核心配置）",
                            "- 0 = I级, 1 = II级, 2 = III级, 3 = IV级",
                            "- 等级越高，增益效果越强",
                            "- 推荐范围：0-5 [默认: 3 = IV级]")
                    .defineInRange("buffAmplifier", 3, 0, 255);

            rallyingDuration = builder.comment(
                            "假夜晚斗志效果持续时间（内部使用，无需调整）",
                            "- 该效果每刻都会重新添加，时长仅需保证不中断即可")
                    .defineInRange("rallyingDuration", 60, 1, 72000);

            rallyingAmplifier = builder.comment(
                            "假夜晚斗志效果等级（核心配置）",
                            "- 0 = I级, 1 = II级, 2 = III级",
                            "- 推荐范围：0-3 [默认: 2 = III级]")
                    .defineInRange("rallyingAmplifier", 2, 0, 255);

            // At half night strength the default gives 0.15 × 0.5 = 0.075, which is +7.5% final
            // damage.
            finalDamageMultiplier = builder.comment(
                            "基于夜色强度的最终伤害加成系数",
                            "- 实际加成 = 配置值 × 当前夜色强度",
                            "- 例如：配置0.15，夜色强度0.8 → 实际加成12%",
                            "- 取值范围：0.0-100.0 [默认: 0.15 = 最多15%加成]")
                    .defineInRange("finalDamageMultiplier", 0.15, 0.0, 100.0);

            // With a strength of 0.5, 0.10 × 0.5 converts 5% of the damage to true damage.
            trueDamageRatio = builder.comment(
                            "夜色下的真实伤害转化比例（受夜色强度影响）",
                            "- 将部分伤害转化为无视防御的真实伤害",
                            "- 实际值 = 配置值 × 夜色强度",
                            "- 例如：0.10 × 0.8 = 8%转化为真伤",
                            "- 取值范围：0.0-1.0 [默认: 0.10 = 最多10%]")
                    .defineInRange("trueDamageRatio", 0.10, 0.0, 1.0);

            // This value does not scale with night strength. At midnight it adds the full 0.25.
            finalDamageMultiplierMidnight = builder.comment(
                            "午夜爆发时的额外最终伤害加成（固定值）",
                            "- 在午夜0:00时刻额外提供的伤害加成",
                            "- 不与夜色强度相乘，直接叠加",
                            "- 取值范围：0.0-100.0 [默认: 0.25 = +25%]")
                    .defineInRange("finalDamageMultiplierMidnight", 0.25, 0.0, 100.0);

            // Stored as a double even though it counts ticks, unlike the integer invulnerability
            // fields in other groups.
            magicInvulBonus = builder.comment(
                            "夜色下魔法攻击无敌帧削减 [默认: 2.0 ticks]")
                    .defineInRange("magicInvulBonus", 2.0, 0.0, 100.0);

            // With the defaults, a 20-max-health player recovers 20 × 0.02 = 0.4 health every 60
            // ticks (3 seconds).
            nightHealInterval = builder.comment(
                            "夜色下生命恢复间隔（ticks） [默认: 60 = 3秒]")
                    .defineInRange("nightHealInterval", 60, 1, 1200);

            nightHealPercent = builder.comment(
                            "夜色下每次恢复最大生命值的百分比 [默认: 0.02 = 2%]")
                    .defineInRange("nightHealPercent", 0.02, 0.0, 1.0);

            magicDamageMultiplierStaff = builder.comment(
                            "手持无名魔杖时的魔法伤害乘数加成",
                            "- 仅在主手或副手持有无名魔杖时生效",
                            "- 例如：0.15 = +15%魔法伤害",
                            "- 取值范围：0.0-100.0 [默认: 0.15 = +15%]")
                    .defineInRange("magicDamageMultiplierStaff", 0.15, 0.0, 100.0);

            // With the full set worn, 0.10 turns 20 damage to a servant into 18.
            servantDamageReductionNameless = builder.comment(
                            "佩戴完整无名套装时的仆从减伤率",
                            "- 需要同时佩戴无名披风和无名王冠",
                            "- 例如：0.10 = 仆从受到的伤害减少10%",
                            "- 取值范围：0.0-1.0 [默认: 0.10 = 10%]")
                    .defineInRange("servantDamageReductionNameless", 0.10, 0.0, 1.0);

            playerHurtMultiplier = builder.comment(
                            "夜晚状态下玩家受伤倍率",
                            "- 值越小，减伤越多",
                            "- 例如：0.85 = 受到85%伤害（减伤15%）",
                            "- 取值范围：0.0-1.0 [默认: 0.85 = 减伤15%]")
                    .defineInRange("playerHurtMultiplier", 0.85, 0.0, 1.0);

            // The two multipliers multiply. With playerHurtMultiplier 0.9 and this at 0.8, a
            // player under fake night takes 0.72 of the damage.
            fakeNightHurtMultiplier = builder.comment(
                            "假夜晚状态下的额外受伤倍率（在夜晚减伤基础上叠加）",
                            "- 计算公式：最终受伤 = 原始伤害 × playerHurtMultiplier × fakeNightHurtMultiplier",
                            "- 例如：0.85 × 0.80 = 0.68，即总减伤32%",
                            "- 取值范围：0.0-1.0 [默认: 0.80]")
                    .defineInRange("fakeNightHurtMultiplier", 0.80, 0.0, 1.0);

            builder.pop();
        }
    }

    // ---- TheAcknowledgment（启示之证）----
    public static class TheAcknowledgment {
        /**
         * fireSeconds repeats TheBless's key name, but here it sits in the the_acknowledgment
         * section with its own default of 5, so the two do not interact.
         */
        public final ForgeConfigSpec.IntValue fireSeconds;
        public final ForgeConfigSpec.DoubleValue servantDamageReduction;
        public final ForgeConfigSpec.DoubleValue judgmentDamagePerLevel;

        public TheAcknowledgment(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 启示之证 ----").push("the_acknowledgment");

            fireSeconds = builder.comment("攻击使目标着火的秒数 [默认: 5]")
                    .defineInRange("fireSeconds", 5, 0, 100);

            // Despite its name, the value multiplies damage taken. The default 0.95 turns 20
            // damage into 19, and 1.0 removes the reduction.
            servantDamageReduction = builder.comment("仆从受到的伤害系数（1.0 = 无减伤，0.95 = 减伤 5%） [默认: 0.95]")
                    .defineInRange("servantDamageReduction", 0.95, 0.0, 1.0);

            // Using its formula, amplifier 0 gives ×1.2 and amplifier 1 gives 1 + 2 × 0.20 = ×1.4.
            judgmentDamagePerLevel = builder.comment(
                            "「启示之审判」每级伤害放大系数。",
                            "公式：damage *= 1 + (amplifier + 1) × 此值",
                            "原 SAPPED 效果每级 +20%，此处默认 0.20 ≈ SAPPED 的 1/4",
                            "[默认: 0.20]")
                    .defineInRange("judgmentDamagePerLevel", 0.20, 0.0, 10.0);

            builder.pop();
        }
    }

    /**
     * Holds the global content boost multiplier and a legacy effect list, under the_cube.
     */
    public static class TheCube {
        public final ForgeConfigSpec.DoubleValue contentBoostMultiplier;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> effectBypassList;

        public TheCube(ForgeConfigSpec.Builder builder) {
            builder.comment(
                    "---- 非欧立方（重做）----",
                    "",
                    "[重做说明]",
                    "移除原版即死级伤害取消和免死效果。",
                    "移除每 tick 自动清除负面效果（F-02 删除，玩家不再免疫负面）。",
                    "新增效果：全局内容物属性增强——所有其他暗夜立方内容物提供的",
                    "属性加成（如魔法伤害、仆从伤害、护甲等）乘以该系数。",
                    "该系数同时对「额外槽位加成」（VoidTome/CosmicScroll 等内容物",
                    "通过 getBonusSlots() 累加得到的槽位数）生效，向下取整。",
                    "",
                    "配置值说明：",
                    "  1.20 = 所有内容物属性 +20%",
                    "  1.75 = 所有内容物属性 +75%（默认）",
                    "  2.00 = 所有内容物属性翻倍",
                    "  1.00 = 关闭增强效果"
            ).push("the_cube");

            // The floor of 1.0 means the boost can never weaken other items' attributes. At the
            // default, a +0.05 armor bonus becomes +0.0875.
            contentBoostMultiplier = builder.comment(
                            "全局内容物属性增强倍率 [默认: 1.75 = +75%]",
                            "所有其他内容物的 applyAttributes() 提供的属性值乘以该系数。",
                            "该系数同样作用于额外槽位加成的累加结果（向下取整）。")
                    .defineInRange("contentBoostMultiplier", 1.75, 1.0, 5.0);

            // defineList checks each element. Anything that is not a String, or for which
            // ResourceLocation.m_135820_ returns null, fails validation. The three-entry default
            // list is written out when the file is first created.
            effectBypassList = builder.comment(
                            "[已弃用] 非欧立方不再自动清除负面效果，此列表保留以兼容旧配置文件。",
                            "格式示例: [\"minecraft:bad_omen\", \"cataclysm:ghost_sickness\"]")
                    .defineList("effectBypassList",
                            Arrays.asList("minecraft:bad_omen", "cataclysm:ghost_sickness", "cataclysm:ghost_form"),
                            s -> s instanceof String && ResourceLocation.m_135820_((String) s) != null);

            builder.pop();
        }
    }

    // ---- BlessingScroll（恩赐卷轴）——基于幸运值的触发效果 ----
    public static class BlessingScroll {
        /**
         * Holds the luck-based dodge rate, trigger chance terms, three luck thresholds and a
         * cooldown, under blessing_scroll.
         */
        public final ForgeConfigSpec.DoubleValue dodgeLuckFactor;
        public final ForgeConfigSpec.DoubleValue triggerChanceBase;
        public final ForgeConfigSpec.DoubleValue triggerChanceScale;
        public final ForgeConfigSpec.DoubleValue triggerChanceDivisor;
        public final ForgeConfigSpec.IntValue effectLevelThreshold1;
        public final ForgeConfigSpec.IntValue effectLevelThreshold2;
        public final ForgeConfigSpec.IntValue effectLevelThreshold3;
        public final ForgeConfigSpec.IntValue cooldownMillis;

        public BlessingScroll(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 恩赐卷轴 ----").push("blessing_scroll");

            // At 20 luck the default gives a dodge rate of 20 × 0.015 = 0.3, which is 30%.
            dodgeLuckFactor = builder.comment("闪避率：每幸运值增加的比例 [默认: 0.015]")
                    .defineInRange("dodgeLuckFactor", 0.015, 0.0, 1.0);

            triggerChanceBase = builder.comment("触发概率基础部分 [默认: 0.20]")
                    .defineInRange("triggerChanceBase", 0.20, 0.0, 1.0);

            triggerChanceScale = builder.comment("触发概率增益幅度 [默认: 0.4]")
                    .defineInRange("triggerChanceScale", 0.40, 0.0, 1.0);

            // The floor of 1.0 keeps this divisor nonzero. Larger values make the chance rise more
            // slowly with luck.
            triggerChanceDivisor = builder.comment("触发概率增益分母（指数衰减） [默认: 40.0]")
                    .defineInRange("triggerChanceDivisor", 40.0, 1.0, 1000.0);

            // Each threshold is range-checked on its own from 0 to 1000. The spec does not relate
            // the three thresholds to one another, so the defaults 18, 42 and 72 stay ascending
            // only by choice.
            effectLevelThreshold1 = builder.comment("效果等级第一档幸运门槛 [默认: 18]")
                    .defineInRange("effectLevelThreshold1", 18, 0, 1000);

            effectLevelThreshold2 = builder.comment("效果等级第二档幸运门槛 [默认: 42]")
                    .defineInRange("effectLevelThreshold2", 42, 0, 1000);

            effectLevelThreshold3 = builder.comment("效果等级第三档幸运门槛 [默认: 72]")
                    .defineInRange("effectLevelThreshold3", 72, 0, 1000);

            // Measured in milliseconds, not ticks. 600 ms is 12 ticks at 20 ticks per second, and
            // 0 removes the cooldown.
            cooldownMillis = builder.comment("触发冷却（毫秒） [默认: 600 = 0.6秒]")
                    .defineInRange("cooldownMillis", 600, 0, 100000);

            builder.pop();
        }
    }

    /**
     * Holds the soul cost, undead neutrality threshold and servant filter for illusion_lantern.
     */
    public static class IllusionLantern {
        public final ForgeConfigSpec.IntValue armorCost;
        public final ForgeConfigSpec.DoubleValue neutralHealthThreshold;
        public final ForgeConfigSpec.BooleanValue onlyUndead;

        public IllusionLantern(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 虚幻冥灯 ----").push("illusion_lantern");

            // The cost is per piece, so a full four-piece set costs 24 soul energy at the default.
            armorCost = builder.comment("每件装备消耗灵魂能量 [默认: 6]")
                    .defineInRange("armorCost", 6, 1, 10000);
            // The floor here is 1.0, unlike the spider book's 0.0, so undead of up to the player's
            // own max health can always be made neutral.
            neutralHealthThreshold = builder.comment("亡灵中立血量阈值（倍率），亡灵最大生命 ≤ 玩家最大生命 × 此值时中立 [默认: 2.5]")
                    .defineInRange("neutralHealthThreshold", 2.5, 1.0, 100.0);
            onlyUndead = builder.comment("是否仅对亡灵仆从自动装备盔甲 [默认: false = 所有仆从均可装备]")
                    .define("onlyUndead", false);

            builder.pop();
        }
    }

    // ---- ExplorerScroll（探索者卷轴）——额外战利品 ----
    public static class ExplorerScroll {
        /**
         * Holds the bonus loot chance and the chest toggle for explorer_scroll.
         */
        public final ForgeConfigSpec.DoubleValue triggerChance;
        public final ForgeConfigSpec.BooleanValue enableChestLootBonus;

        public ExplorerScroll(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 探索者卷轴 ----").push("explorer_scroll");

            triggerChance = builder.comment("触发额外战利品发放的概率（0.0~1.0） [默认: 0.75]")
                    .defineInRange("triggerChance", 0.75, 0.0, 1.0);

            enableChestLootBonus = builder.comment("是否启用箱子战利品二次发放 [默认: true]")
                    .define("enableChestLootBonus", true);

            builder.pop();
        }
    }

    /**
     * Holds flat armor and toughness bonuses and a melee damage multiplier, under survivor_scroll.
     */
    public static class SurvivorScroll {
        public final ForgeConfigSpec.DoubleValue armorBonus;
        public final ForgeConfigSpec.DoubleValue toughnessBonus;
        public final ForgeConfigSpec.DoubleValue meleeDamageMultiplier;

        public SurvivorScroll(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 生存者卷轴（原魔像之心效果）----").push("survivor_scroll");

            // This is an ADDITION of whole points, unlike the percentage-style armor bonuses in
            // TheInfinitum and EtheriumCore. 6.0 adds six armor points.
            armorBonus = builder.comment("护甲加成（ADDITION） [默认: 6.0]")
                    .defineInRange("armorBonus", 6.0, 0.0, 100.0);

            toughnessBonus = builder.comment("盔甲韧性加成（ADDITION） [默认: 6.0]")
                    .defineInRange("toughnessBonus", 6.0, 0.0, 100.0);

            // The range reaches 10.0, so values above 1.0 increase melee damage taken. 0.8 turns
            // 10 into 8.
            meleeDamageMultiplier = builder.comment("受到近战伤害倍率 [默认: 0.80 = 减伤20%]")
                    .defineInRange("meleeDamageMultiplier", 0.8, 0.0, 10.0);

            builder.pop();
        }
    }

    // ---- SanguinaryHandbook（血腥狩猎手册）----
    public static class SanguinaryHandbook {
        /**
         * Holds servant damage and armor trade-offs, the berserk scaling, distance, and the
         * leeching trigger, under sanguinary_handbook.
         */
        public final ForgeConfigSpec.DoubleValue servantFinalDamageBonus;
        public final ForgeConfigSpec.DoubleValue servantDamageReductionPenalty;
        public final ForgeConfigSpec.DoubleValue berserkMissingHealthFactor;
        public final ForgeConfigSpec.IntValue maxDistance;
        public final ForgeConfigSpec.DoubleValue leechingThreshold;
        public final ForgeConfigSpec.IntValue leechingAmplifier;

        public SanguinaryHandbook(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 血腥狩猎手册（狂战士）----").push("sanguinary_handbook");

            servantFinalDamageBonus = builder.comment("仆从最终伤害加成（ADDITION） [默认: 0.60 = +60%]")
                    .defineInRange("servantFinalDamageBonus", 0.60, 0.0, 100.0);

            // The range is -1.0 to 0.0. As a MULTIPLY_TOTAL amount, -0.60 leaves servants 0.4 of
            // their armor, for example 10 becomes 4. -1.0 removes all of it.
            servantDamageReductionPenalty = builder.comment("仆从护甲值削减（MULTIPLY_TOTAL，负值=削减百分比） [默认: -0.60 = -60%]")
                    .defineInRange("servantDamageReductionPenalty", -0.60, -1.0, 0.0);

            // If this scales the missing-health ratio linearly, a player at half health gets 0.5 ×
            // 0.35 = +17.5%.
            berserkMissingHealthFactor = builder.comment("每点缺失生命值比率提供的伤害加成 [默认: 0.35]")
                    .defineInRange("berserkMissingHealthFactor", 0.35, 0.0, 100.0);

            // An integer number of blocks here, while HunterGuidebook's maxDistance is a double.
            maxDistance = builder.comment("伤害加成生效的最大距离（格） [默认: 40]")
                    .defineInRange("maxDistance", 40, 1, 256);

            // With 20 max health, leeching starts below 4 health at the default 0.20.
            leechingThreshold = builder.comment("触发吸血的血量阈值（玩家血量比例） [默认: 0.20 = 20%]")
                    .defineInRange("leechingThreshold", 0.20, 0.0, 1.0);

            leechingAmplifier = builder.comment("吸血效果等级 [默认: 0 = I 级]")
                    .defineInRange("leechingAmplifier", 0, 0, 255);

            builder.pop();
        }
    }

    // ---- HunterScroll（寻猎者卷轴）——对仆从更多伤害 ----
    public static class HunterScroll {
        /**
         * Holds the bonus damage against servant-type targets, under hunter_scroll.
         */
        public final ForgeConfigSpec.DoubleValue damageMultiplier;

        public HunterScroll(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 寻猎者卷轴 ----").push("hunter_scroll");

            // By its text, 4.0 means +400%, so a 10-damage hit on a servant becomes 50.
            damageMultiplier = builder.comment("对仆从类目标的额外伤害倍率（4.0 = +400%） [默认: 4.0]")
                    .defineInRange("damageMultiplier", 4.0, 0.0, 1000.0);

            builder.pop();
        }
    }

    // ---- FadingScroll（失色卷轴）——定期清除仇恨 ----
    public static class FadingScroll {
        /**
         * Holds the aggro-clearing interval and radius for fading_scroll.
         */
        public final ForgeConfigSpec.IntValue clearAggroIntervalTicks;
        public final ForgeConfigSpec.DoubleValue clearAggroRadius;

        public FadingScroll(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 失色卷轴 ----").push("fading_scroll");

            // The 20-tick floor limits clearing to once per second at most. The default 300 ticks
            // is 15 seconds.
            clearAggroIntervalTicks = builder.comment("清除仇恨的间隔时间（ticks，20 ticks = 1秒） [默认: 300 = 15秒]")
                    .defineInRange("clearAggroIntervalTicks", 300, 20, 72000);

            clearAggroRadius = builder.comment("清除仇恨的作用半径（格） [默认: 32.0]")
                    .defineInRange("clearAggroRadius", 32.0, 1.0, 256.0);

            builder.pop();
        }
    }

    // ---- HeavenScroll（天堂之礼）——灵魂飞行 ----
    public static class HeavenScroll {
        /**
         * Holds the two soul energy costs and the check interval for flight under heaven_scroll.
         */
        public final ForgeConfigSpec.DoubleValue soulCostPercentPerSecond;
        public final ForgeConfigSpec.IntValue soulCostFixedPerSecond;
        public final ForgeConfigSpec.IntValue checkInterval;

        public HeavenScroll(ForgeConfigSpec.Builder builder) {
            builder.comment(
                    "---- 天堂之礼（重做：灵魂飞行） ----",
                    "",
                    "消耗灵魂能量获得创造飞行能力。",
                    "每秒消耗 = maxSoulEnergy × soulCostPercentPerSecond + soulCostFixedPerSecond",
                    "灵魂能量不足时自动取消飞行状态。"
            ).push("heaven_scroll");

            // With 5000 max soul energy, each second of flight costs 5000 × 0.01 + 100 = 150 at
            // the defaults. A value of 0.0 leaves only the fixed cost.
            soulCostPercentPerSecond = builder.comment(
                            "每秒消耗灵魂能量的百分比（0.01 = 1% 最大灵魂能量）",
                            "计算公式：消耗量 = maxSoulEnergy × soulCostPercentPerSecond + soulCostFixedPerSecond",
                            "取值范围：0.0~1.0 [默认: 0.01 = 1%]")
                    .defineInRange("soulCostPercentPerSecond", 0.01, 0.0, 1.0);

            soulCostFixedPerSecond = builder.comment(
                            "每秒消耗固定灵魂能量值",
                            "计算公式：消耗量 = maxSoulEnergy × soulCostPercentPerSecond + soulCostFixedPerSecond",
                            "取值范围：0~100000 [默认: 100]")
                    .defineInRange("soulCostFixedPerSecond", 100, 0, 100000);

            // The range is 1 to 100 ticks. The default 10 gives two checks per second.
            checkInterval = builder.comment(
                            "消耗检查间隔（ticks，20 = 1秒）",
                            "数值越小消耗越平滑，但CPU开销略大",
                            "[默认: 10 = 每半秒消耗一次]")
                    .defineInRange("checkInterval", 10, 1, 100);

            builder.pop();
        }
    }

    /**
     * Holds the soul cost, durations, level cap, level-I switch, namespace filter, blacklist and
     * per-effect cooldown used when player and servants share effects. The cooldown lives in its
     * own section.
     */
    public static class OdeToLiving {
        public final ForgeConfigSpec.IntValue soulCostPerTick;
        public final ForgeConfigSpec.IntValue sharedDuration;
        public final ForgeConfigSpec.IntValue minDuration;
        public final ForgeConfigSpec.IntValue maxSharedAmplifier;
        public final ForgeConfigSpec.BooleanValue shareLevelOne;
        public final ForgeConfigSpec.ConfigValue<String> effectSourceFilter;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> effectBlacklist;
        public final ForgeConfigSpec.IntValue syncCooldownTicks;

        public OdeToLiving(ForgeConfigSpec.Builder builder) {
            // The long text only becomes the header of the ode_to_living section. The box-drawing
            // lines are escape sequences printed as-is.
            builder.comment(
                    "",
                    "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557",
                    "\u2551                   \u751f\u7075\u9882\u8bcd \u673a\u5236\u603b\u89c8                      \u2551",
                    "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d",
                    "",
                    "【核心行为】",
                    "玩家与己方仆从之间双向共享正面药水效果（MobEffect）。",
                    "同步方向：玩家→仆从 和 仆从→玩家，双方的效果都会向对方传播。",
                    "",
                    "【触发频率】",
                    "每 5 tick（0.25 秒）检测一次，但每个 (源, 目标, 效果) 组合",
                    "有独立的冷却（syncCooldownTicks），冷却期内不会重复同步同一效果。",
                    "默认冷却 100 tick（5 秒），可防止 buff 被无限刷新。",
                    "",
                    "【等级处理】",
                    "共享时等级 = 向上取整减半：(originalAmplifier + 1) / 2",
                    "例如：源效果 V级(amp=4) → 共享后 III级(amp=2)",
                    "      源效果 II级(amp=1) → 共享后 I级(amp=0)",
                    "      源效果 I级(amp=0) → 共享后 I级(amp=0)",
                    "",
                    "共享后的等级受 maxSharedAmplifier 封顶（默认 amp=3，即 IV级）。",
                    "注意：amplifier 值 0=I级, 1=II级, 2=III级, 3=IV级，以此类推。",
                    "",
                    "【时长处理】",
                    "共享后的时长 = max(minDuration, originalDuration / 2)，",
                    "即原有时长减半，但不低于 minDuration（默认 20 tick = 1 秒）。",
                    "若原效果为无限时长（-1），则共享后仍为无限。",
                    "",
                    "【灵魂消耗】",
                    "任意一个同步方向实际发生了效果共享时，消耗 soulCostPerTick 点灵魂能量。",
                    "（默认为 5 点灵魂能量每次）",
                    "",
                    "【过滤层（按顺序执行）】",
                    "第一层 — 来源过滤（effectSourceFilter）：",
                    "  按效果所属的命名空间（namespace）过滤。",
                    "  四种模式见下方配置说明，默认 unrestricted 不限制。",
                    "",
                    "第二层 — 黑名单过滤（effectBlacklist）：",
                    "  按具体的效果 ID 排除，精确匹配 ResourceLocation。",
                    "  默认黑名单：minecraft:invisibility, speed, jump_boost, slow_falling",
                    "  留空 [] 则不禁任何效果。",
                    "",
                    "第三层 — I 级效果过滤（shareLevelOne）：",
                    "  设为 false 时，amplifier=0（I 级）的效果不会被共享。",
                    "  这在不想传播低级 buff（如 I 级力量、I 级速度）时很有用。",
                    "  默认 true（I 级也共享）。",
                    "",
                    "【防递归】",
                    "若目标已有同种效果且 amplifier >= 即将共享的等级，则跳过同步。",
                    "这防止了玩家↔仆从之间不断互相传播导致的死循环。",
                    "",
                    "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"
            ).push("ode_to_living");

            // Its text charges this cost once per sharing pass in which an effect is actually
            // shared, and 0 makes sharing free.
            soulCostPerTick = builder.comment("每 tick 同步效果时消耗的灵魂能量 [默认: 5]")
                    .defineInRange("soulCostPerTick", 5, 0, 10000);

            sharedDuration = builder.comment("共享效果的持续时间（ticks） [默认: 200 = 10秒]")
                    .defineInRange("sharedDuration", 200, 20, 72000);

            // Using the halving rule in the header, a 300-tick effect shares as 150 ticks, while a
            // 30-tick effect halves to 15 and is raised to this 20.
            minDuration = builder.comment("时长减半后最短保留的时间（ticks） [默认: 20 = 1秒]")
                    .defineInRange("minDuration", 20, 1, 72000);

            // Halving is done with integer division. Amplifier 6 gives (6 + 1) / 2 = 3, which the
            // default cap keeps at 3. Amplifier 9 gives 5, which is cut to 3.
            maxSharedAmplifier = builder.comment("共享药水效果的最大 amplifier 等级（0=I级，3=IV级），超过此值的会被压制到上限 [默认: 3]")
                    .defineInRange("maxSharedAmplifier", 3, 0, 255);

            shareLevelOne = builder.comment(
                            "是否共享 amplifier=0（I级）的药水效果。",
                            "false 时仅同步 II 级及以上的效果，I 级效果不会共享。",
                            "[默认: true]")
                    .define("shareLevelOne", true);

            // The validator accepts exactly the four listed strings. Any other value fails,
            // including one that differs only by case, such as "Vanilla".
            effectSourceFilter = builder.comment(
                            "共享效果的来源过滤模式。可选值：",
                            "  unrestricted — 无限制，共享所有来源的药水效果（默认）",
                            "  minecraft — 仅共享 minecraft 命名空间的原版药水效果",
                            "  goety — 仅共享 goety 命名空间的药水效果",
                            "  vanilla — 仅共享 minecraft + goety 命名空间的药水效果",
                            "",
                            "选择后，不在白名单命名空间内的药水效果不会被共享。",
                            "此配置为热重载，修改后无需重启服务器。",
                            "[默认: \"unrestricted\"]")
                    .define("effectSourceFilter", "unrestricted",
                            s -> s instanceof String && ("unrestricted".equals(s) || "minecraft".equals(s)
                                    || "goety".equals(s) || "vanilla".equals(s)));

            // Entries must pass the same per-element check as TheCube's list. An empty list is
            // valid and blocks nothing.
            effectBlacklist = builder.comment(
                            "禁止共享的药水效果 ID 列表（ResourceLocation 格式），",
                            "填入模组命名空间 ID 即可，例如: [\"minecraft:invisibility\"]",
                            "留空则不禁止任何效果 [默认: [\"minecraft:invisibility\", \"minecraft:speed\", \"minecraft:jump_boost\", \"minecraft:slow_falling\"]]")
                    .defineList("effectBlacklist",
                            Arrays.asList("minecraft:invisibility", "minecraft:speed", "minecraft:jump_boost", "minecraft:slow_falling"),
                            s -> s instanceof String && ResourceLocation.m_135820_((String) s) != null);

            // Closes ode_to_living before the next push, so the cooldown section that follows is a
            // sibling of ode_to_living, not nested inside it.
            builder.pop();

            // ---- 同步冷却机制 ----
            builder.push("ode_to_living_sync_cooldown");

            // This is read from the separate ode_to_living_sync_cooldown section. Moving it would
            // change its path in existing config files, which would then fall back to the default.
            syncCooldownTicks = builder.comment(
                            "同步冷却机制的冷却时长（ticks，20 ticks = 1 秒）",
                            "每次效果同步后，必须等待冷却期满才能再次同步同一效果。",
                            "防止 buff 被不断刷新至永续。",
                            "[默认: 100 = 5 秒]")
                    .defineInRange("syncCooldownTicks", 100, 1, 72000);

            // Closes the cooldown section, returning the builder to the level the constructor
            // started at.
            builder.pop();
        }
    }

    /**
     * Holds the true damage ratio and the player and servant damage multipliers for false_justice.
     */
    public static class FalseJustice {
        public final ForgeConfigSpec.DoubleValue trueDamageRatio;
        public final ForgeConfigSpec.DoubleValue playerDamageMultiplier;
        public final ForgeConfigSpec.DoubleValue servantDamageMultiplier;

        public FalseJustice(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 虚伪审判 ----").push("false_justice");

            trueDamageRatio = builder.comment("真实伤害率加成（0.2 = +20% 真实伤害比率） [默认: 0.2]")
                    .defineInRange("trueDamageRatio", 0.2, 0.0, 100.0);

            // 0.8 reduces a 10-damage player hit to 8, and the servant default of 1.5 raises 10
            // damage taken to 15.
            playerDamageMultiplier = builder.comment("玩家造成伤害的倍率 [默认: 0.8]")
                    .defineInRange("playerDamageMultiplier", 0.8, 0.0, 100.0);

            servantDamageMultiplier = builder.comment("仆从受到伤害的倍率 [默认: 1.5]")
                    .defineInRange("servantDamageMultiplier", 1.5, 0.0, 100.0);

            builder.pop();
        }
    }

    /**
     * Holds one dig speed value under enigmatic_item, with the same key name and default as
     * AngelBlessing's but stored separately.
     */
    public static class EnigmaticItem {
        public final ForgeConfigSpec.DoubleValue digSpeedBoost;

        public EnigmaticItem(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 创造之心 ----").push("enigmatic_item");
            digSpeedBoost = builder.comment("飞行时挖掘速度倍率 [默认: 5.0]")
                    .defineInRange("digSpeedBoost", 5.0, 1.0, 100.0);
            builder.pop();
        }
    }

    /**
     * Holds low-health healing rates, the photosynthesis level, and paired caps and extras for
     * three effects, under revival_leaf.
     */
    public static class RevivalLeaf {
        public final ForgeConfigSpec.DoubleValue lowHpPlayerHealPercent;
        public final ForgeConfigSpec.DoubleValue lowHpServantHealPercent;
        public final ForgeConfigSpec.IntValue photosynthesisAmplifier;
        public final ForgeConfigSpec.IntValue maxResistanceLevel;
        public final ForgeConfigSpec.IntValue extraResistanceLevel;
        public final ForgeConfigSpec.IntValue maxStrengthLevel;
        public final ForgeConfigSpec.IntValue extraStrengthLevel;
        public final ForgeConfigSpec.IntValue maxRegenLevel;
        public final ForgeConfigSpec.IntValue extraRegenLevel;

        public RevivalLeaf(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 复苏之叶 ----").push("revival_leaf");

            // With 20 max health, a player under 25% health heals 0.6 every half second. A servant
            // with 40 max health heals 3.2 at its 0.08 rate.
            lowHpPlayerHealPercent = builder.comment("玩家血量低于25%时，每0.5秒回复的最大生命百分比 [默认: 0.03 = 3%]")
                    .defineInRange("lowHpPlayerHealPercent", 0.03, 0.0, 1.0);

            lowHpServantHealPercent = builder.comment("仆从血量低于25%时，每0.5秒回复的最大生命百分比 [默认: 0.08 = 8%]")
                    .defineInRange("lowHpServantHealPercent", 0.08, 0.0, 1.0);

            photosynthesisAmplifier = builder.comment("光合作用等级 [默认: 3]")
                    .defineInRange("photosynthesisAmplifier", 3, 0, 255);

            // Each max value is an amplifier cap paired with an extra level. Read that way, a
            // resistance of amplifier 1 plus the extra 1 reaches 2 and stops at the default cap of
            // 2.
            maxResistanceLevel = builder.comment("暗兽抗性提升上限（amplifier） [默认: 2]")
                    .defineInRange("maxResistanceLevel", 2, 0, 255);

            extraResistanceLevel = builder.comment("暗兽额外抗性等级 [默认: 1]")
                    .defineInRange("extraResistanceLevel", 1, 0, 255);

            maxStrengthLevel = builder.comment("暗兽力量提升上限（amplifier） [默认: 3]")
                    .defineInRange("maxStrengthLevel", 3, 0, 255);

            extraStrengthLevel = builder.comment("暗兽额外力量等级 [默认: 1]")
                    .defineInRange("extraStrengthLevel", 1, 0, 255);

            maxRegenLevel = builder.comment("暗兽生命恢复提升上限（amplifier） [默认: 2]")
                    .defineInRange("maxRegenLevel", 2, 0, 255);

            extraRegenLevel = builder.comment("暗兽额外生命恢复等级 [default: 1]")
                    .defineInRange("extraRegenLevel", 1, 0, 255);

            builder.pop();
        }
    }

    /**
     * Holds the aether shield threshold, the shield start duration, and armor and toughness
     * multipliers, under etherium_core.
     */
    public static class EtheriumCore {
        public final ForgeConfigSpec.DoubleValue shieldThresholdMultiplier;
        public final ForgeConfigSpec.IntValue shieldDuration;
        public final ForgeConfigSpec.DoubleValue armorBonus;
        public final ForgeConfigSpec.DoubleValue toughnessBonus;

        public EtheriumCore(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 以太核心 ----").push("etherium_core");
            // Separate from CosmicScroll's shieldThresholdMultiplier (default 1.5), with a tighter
            // range of 0 to 10.
            shieldThresholdMultiplier = builder.comment("以太护盾阈值倍率 [默认: 1.35]")
                    .defineInRange("shieldThresholdMultiplier", 1.35, 0.0, 10.0);
            shieldDuration = builder.comment("护盾启动持续时间（ticks） [默认: 35]")
                    .defineInRange("shieldDuration", 35, 1, 72000);
            // Labelled MULTIPLY_BASE, so a base armor of 10 gains 1.5 and a base toughness of 4
            // gains 1.0 at the defaults.
            armorBonus = builder.comment("护甲加成倍率（MULTIPLY_BASE） [默认: 0.15 = +15%]")
                    .defineInRange("armorBonus", 0.15, 0.0, 10.0);
            toughnessBonus = builder.comment("盔甲韧性加成倍率（MULTIPLY_BASE） [默认: 0.25 = +25%]")
                    .defineInRange("toughnessBonus", 0.25, 0.0, 10.0);
            builder.pop();
        }
    }

    // ---- EyeOfNebula（星云之眼）----
    public static class EyeOfNebula {
        /**
         * Holds the magic damage bonus, magic invulnerability reduction, and magic damage taken
         * multiplier for eye_of_nebula.
         */
        public final ForgeConfigSpec.DoubleValue magicDamageBonus;
        public final ForgeConfigSpec.IntValue magicInvulReduction;
        public final ForgeConfigSpec.DoubleValue magicDamageTakenMultiplier;

        public EyeOfNebula(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 星云之眼 ----").push("eye_of_nebula");
            magicDamageBonus = builder.comment("魔法伤害加成（ADDITION） [默认: 0.30 = +30%]")
                    .defineInRange("magicDamageBonus", 0.30, 0.0, 10.0);
            magicInvulReduction = builder.comment("魔法伤害无敌帧削减 [默认: 3]")
                    .defineInRange("magicInvulReduction", 3, 0, 100);
            // 0.75 turns 8 magic damage taken into 6. The range reaches 10.0, so this can also
            // increase damage taken.
            magicDamageTakenMultiplier = builder.comment("受到魔法伤害倍率 [默认: 0.75 = -25%]")
                    .defineInRange("magicDamageTakenMultiplier", 0.75, 0.0, 10.0);

            builder.pop();
        }
    }

    // ---- ForgottenIce（忘却冰晶）----
    public static class ForgottenIce {
        /**
         * Holds the chill hide level, frost servant stat bonuses, freeze damage and duration, and
         * hard freeze chance, length and level, under forgotten_ice.
         */
        public final ForgeConfigSpec.IntValue chillHideAmplifier;
        public final ForgeConfigSpec.DoubleValue frostDamageMultiplier;
        public final ForgeConfigSpec.DoubleValue frostArmorBonus;
        public final ForgeConfigSpec.DoubleValue frostHealthMultiplier;
        public final ForgeConfigSpec.DoubleValue frostArmorToughness;
        public final ForgeConfigSpec.DoubleValue servantFreezeDamageMultiplier;
        public final ForgeConfigSpec.IntValue freezingDuration;
        public final ForgeConfigSpec.DoubleValue hardFreezeChance;
        public final ForgeConfigSpec.IntValue hardFreezeDuration;
        public final ForgeConfigSpec.IntValue hardFreezeAmplifier;

        public ForgottenIce(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 忘却冰晶 ----").push("forgotten_ice");

            chillHideAmplifier = builder.comment("寒蔽效果等级 [默认: 1]").defineInRange("chillHideAmplifier", 1, 0, 255);
            // Labelled MULTIPLY_TOTAL, so the default 0.45 scales frost servant attack by 1.45,
            // for example 10 becomes 14.5.
            frostDamageMultiplier = builder.comment("冰霜仆从攻击力加成（MULTIPLY_TOTAL） [默认: 0.45 = +45%]").defineInRange("frostDamageMultiplier", 0.45, 0.0, 10.0);
            frostArmorBonus = builder.comment("冰霜仆从护甲加成（ADDITION） [默认: 4.5]").defineInRange("frostArmorBonus", 4.5, 0.0, 100.0);
            frostHealthMultiplier = builder.comment("冰霜仆从生命值加成（MULTIPLY_TOTAL） [默认: 0.15 = +15%]").defineInRange("frostHealthMultiplier", 0.15, 0.0, 10.0);
            frostArmorToughness = builder.comment("冰霜仆从盔甲韧性加成（ADDITION） [默认: 2.0]").defineInRange("frostArmorToughness", 2.0, 0.0, 100.0);
            servantFreezeDamageMultiplier = builder.comment("仆从冰冻伤害倍率 [默认: 1.15]").defineInRange("servantFreezeDamageMultiplier", 1.15, 0.0, 10.0);
            freezingDuration = builder.comment("冰冻效果时长（ticks） [默认: 50]").defineInRange("freezingDuration", 50, 1, 72000);

            // The three hard freeze values work as a set: a 10% chance to apply level II
            // (amplifier 1) for 80 ticks, which is 4 seconds.
            hardFreezeChance = builder.comment("硬冻结触发概率 [默认: 0.10]").defineInRange("hardFreezeChance", 0.10, 0.0, 1.0);
            hardFreezeDuration = builder.comment("硬冻结时长（ticks） [默认: 80]").defineInRange("hardFreezeDuration", 80, 1, 72000);
            hardFreezeAmplifier = builder.comment("硬冻结等级 [默认: 1]").defineInRange("hardFreezeAmplifier", 1, 0, 255);

            builder.pop();
        }
    }

    /**
     * Holds the toggle, two conversion ratios and a level cap for turning a buff into shielded and
     * iron hide, under golem_heart.
     */
    public static class GolemHeart {
        public final ForgeConfigSpec.BooleanValue enableIronHide;
        public final ForgeConfigSpec.DoubleValue shieldedRatio;
        public final ForgeConfigSpec.DoubleValue ironHideRatio;
        public final ForgeConfigSpec.IntValue maxLevel;

        public GolemHeart(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 魔像之心（buff→shielded+iron_hide）----").push("golem_heart");

            enableIronHide = builder.comment("是否启用 buff→iron_hide [默认: true]").define("enableIronHide", true);
            // With a buff of level 4, the default ratios give shielded 4 and iron hide 2. The
            // maxLevel of 10 bounds both results.
            shieldedRatio = builder.comment("buff→shielded 等级系数 [默认: 1.0]").defineInRange("shieldedRatio", 1.0, 0.0, 10.0);
            ironHideRatio = builder.comment("buff→iron_hide 等级系数 [默认: 0.5]").defineInRange("ironHideRatio", 0.5, 0.0, 10.0);
            maxLevel = builder.comment("效果等级上限 [默认: 10]").defineInRange("maxLevel", 10, 1, 255);

            builder.pop();
        }
    }

    /**
     * Holds golem armor, toughness, knockback and damage bonuses and a servant invulnerability
     * reduction, under lost_engine.
     */
    public static class LostEngine {
        public final ForgeConfigSpec.DoubleValue golemArmorMultiplier;
        public final ForgeConfigSpec.DoubleValue golemToughnessMultiplier;
        public final ForgeConfigSpec.DoubleValue golemKnockbackResistance;
        public final ForgeConfigSpec.DoubleValue golemDamageMultiplier;
        public final ForgeConfigSpec.IntValue servantInvulReduction;

        public LostEngine(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 失落引擎 ----").push("lost_engine");
            // As MULTIPLY_TOTAL amounts, 0.75 scales golem armor and toughness by 1.75, and the
            // 0.35 damage value scales attack by 1.35.
            golemArmorMultiplier = builder.comment("傀儡护甲加成（MULTIPLY_TOTAL） [默认: 0.75 = +75%]").defineInRange("golemArmorMultiplier", 0.75, 0.0, 10.0);
            golemToughnessMultiplier = builder.comment("傀儡韧性加成（MULTIPLY_TOTAL） [默认: 0.75 = +75%]").defineInRange("golemToughnessMultiplier", 0.75, 0.0, 10.0);
            golemKnockbackResistance = builder.comment("傀儡击退抗性（ADDITION） [默认: 0.40]").defineInRange("golemKnockbackResistance", 0.40, 0.0, 1.0);
            golemDamageMultiplier = builder.comment("傀儡攻击伤害加成（MULTIPLY_TOTAL） [默认: 0.35 = +35%]").defineInRange("golemDamageMultiplier", 0.35, 0.0, 10.0);
            servantInvulReduction = builder.comment("仆从攻击无敌帧削减 [默认: 10]").defineInRange("servantInvulReduction", 10, 0, 100);
            builder.pop();
        }
    }

    // ---- VoidPearl（虚空珍珠）重做 ----
    public static class VoidPearl {
        /**
         * Holds the revive chance, post-revive wither and slowness, blink range, and shockwave and
         * weakening values, under void_pearl.
         */
        public final ForgeConfigSpec.DoubleValue undeadProbability;
        public final ForgeConfigSpec.IntValue immortalWitherDuration;
        public final ForgeConfigSpec.IntValue immortalWitherAmplifier;
        public final ForgeConfigSpec.IntValue immortalSlowDuration;
        public final ForgeConfigSpec.IntValue immortalSlowAmplifier;
        public final ForgeConfigSpec.IntValue blinkRange;
        public final ForgeConfigSpec.DoubleValue shockwaveChance;
        public final ForgeConfigSpec.DoubleValue shockwaveDamageRatio;
        public final ForgeConfigSpec.DoubleValue shockwaveRadius;
        public final ForgeConfigSpec.DoubleValue weakeningRadius;
        public final ForgeConfigSpec.IntValue weakeningDuration;

        public VoidPearl(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 虚空珍珠（重做） ----").push("void_pearl");
            undeadProbability = builder.comment("免死触发概率（虚空传送） [默认: 0.35]")
                    .defineInRange("undeadProbability", 0.35, 0.0, 1.0);
            immortalWitherDuration = builder.comment("免死后凋零时长（ticks） [默认: 240]")
                    .defineInRange("immortalWitherDuration", 240, 1, 72000);
            immortalWitherAmplifier = builder.comment("免死后凋零等级 [默认: 2]")
                    .defineInRange("immortalWitherAmplifier", 2, 0, 255);
            immortalSlowDuration = builder.comment("免死后缓慢时长（ticks） [默认: 240]")
                    .defineInRange("immortalSlowDuration", 240, 1, 72000);
            immortalSlowAmplifier = builder.comment("免死后缓慢等级 [默认: 2]")
                    .defineInRange("immortalSlowAmplifier", 2, 0, 255);
            // The blink range is bounded to 8 to 128 blocks, a narrower floor than most distance
            // fields here.
            blinkRange = builder.comment("虚空传送距离（格） [默认: 32]")
                    .defineInRange("blinkRange", 32, 8, 128);
            shockwaveChance = builder.comment("受伤触发虚空震爆的基础概率 [默认: 0.25]")
                    .defineInRange("shockwaveChance", 0.25, 0.0, 1.0);
            // 0.5 turns a 12-damage hit taken into a 6-damage shockwave.
            shockwaveDamageRatio = builder.comment("Shockwave 伤害系数（= 受伤伤害 × 此值） [默认: 0.5]")
                    .defineInRange("shockwaveDamageRatio", 0.5, 0.0, 10.0);
            shockwaveRadius = builder.comment("Shockwave 爆炸半径 [默认: 4.0]")
                    .defineInRange("shockwaveRadius", 4.0, 1.0, 64.0);
            weakeningRadius = builder.comment("Weakening 作用半径 [默认: 7.0]")
                    .defineInRange("weakeningRadius", 7.0, 1.0, 64.0);
            // Given in seconds, unlike the tick durations around it. The default 8 is 160 ticks.
            weakeningDuration = builder.comment("Weakening 削弱时长（秒） [默认: 8]")
                    .defineInRange("weakeningDuration", 8, 1, 120);
            builder.pop();
        }
    }

    /**
     * Holds the flight window, cycle length and dig speed for angel_blessing.
     */
    public static class AngelBlessing {
        public final ForgeConfigSpec.IntValue flyTime;
        public final ForgeConfigSpec.IntValue fullCycle;
        public final ForgeConfigSpec.DoubleValue digSpeedBoost;

        public AngelBlessing(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 天使之祝 ----").push("angel_blessing");

            // At the defaults, flight lasts 100 of every 400 ticks, which is a quarter of the
            // cycle. Each value is range-checked on its own, so the spec does not tie flyTime to
            // fullCycle.
            flyTime = builder.comment("飞行时长（ticks） [默认: 100 = 5秒]")
                    .defineInRange("flyTime", 100, 1, 72000);

            fullCycle = builder.comment("完整周期（ticks） [默认: 400 = 20秒]")
                    .defineInRange("fullCycle", 400, 1, 72000);

            digSpeedBoost = builder.comment("飞行时挖掘速度倍率 [默认: 5.0]")
                    .defineInRange("digSpeedBoost", 5.0, 1.0, 100.0);

            builder.pop();
        }
    }

    /**
     * Holds the nether servant armor and toughness bonuses and the spell trigger chance, under
     * blazing_core.
     */
    public static class BlazingCore {
        public final ForgeConfigSpec.DoubleValue servantArmorBonus;
        public final ForgeConfigSpec.DoubleValue servantToughnessBonus;
        public final ForgeConfigSpec.DoubleValue spellProcChance;

        public BlazingCore(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 烈阳之核 ----").push("blazing_core");

            servantArmorBonus = builder.comment("下界仆从护甲加成（ADDITION） [默认: 6.0]")
                    .defineInRange("servantArmorBonus", 6.0, 0.0, 100.0);

            servantToughnessBonus = builder.comment("下界仆从盔甲韧性加成（ADDITION） [默认: 6.0]")
                    .defineInRange("servantToughnessBonus", 6.0, 0.0, 100.0);

            // One chance value is used both when attacking and when being attacked. 0.30 is 30%
            // per event.
            spellProcChance = builder.comment("攻击/被攻击触发下界法术的概率（0.0~1.0） [默认: 0.30 = 30%]")
                    .defineInRange("spellProcChance", 0.30, 0.0, 1.0);

            builder.pop();
        }
    }

    /**
     * Holds the abyss servant armor and toughness bonuses, which are flat additions of 6.0 each by
     * default, under ocean_stone.
     */
    public static class OceanStone {
        public final ForgeConfigSpec.DoubleValue servantArmorBonus;
        public final ForgeConfigSpec.DoubleValue servantToughnessBonus;

        public OceanStone(ForgeConfigSpec.Builder builder) {
            builder.comment("---- 海洋意志 ----").push("ocean_stone");

            servantArmorBonus = builder.comment("深渊仆从护甲加成（ADDITION） [默认: 6.0]")
                    .defineInRange("servantArmorBonus", 6.0, 0.0, 100.0);

            servantToughnessBonus = builder.comment("深渊仆从盔甲韧性加成（ADDITION） [默认: 6.0]")
                    .defineInRange("servantToughnessBonus", 6.0, 0.0, 100.0);

            // Closes the ocean_stone section, the last group pushed by these constructors, so the
            // builder ends at the depth where ContentPassiveConfig's groups began.
            builder.pop();
        }
    }
}
