/*
 * Defines the Forge config entries for the void armor set and, in a nested class, for the void
 * domain that the armor and a sword share. The outer constructor pushes a nihil_armor section,
 * defines per-slot armor points and per-piece or full-set bonuses, then pops. Domain does the same
 * under nihil_domain through its own constructor. The two constructors are independent of each
 * other, so the caller decides whether each section is built and in what order. Fractional
 * per-piece values are bounded to [0, 1], while the full-set melee bonus and the domain evasion
 * multiplier may go up to 100.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.Builder;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;

public final class NihilArmorConfig {
    public final IntValue armorHelmet;
    public final IntValue armorChestplate;
    public final IntValue armorLeggings;
    public final IntValue armorBoots;
    public final DoubleValue toughnessPerPiece;
    public final DoubleValue knockbackResistancePerPiece;
    public final IntValue soulDiscountPercentPerPiece;
    public final DoubleValue evasionChancePerPiece;
    public final DoubleValue voidDamageReductionPerPiece;
    public final DoubleValue fullSetMeleeDamageBonus;
    public final DoubleValue regenerationAmount;

    public NihilArmorConfig(Builder builder) {
        builder.comment("Void armor; armor points also determine elemental resistance.",
                "虚无套装；护甲值也参与元素减伤计算。").push("nihil_armor");
        // Slot armor points are ints with no practical upper bound. The defaults 4 + 9 + 7 + 4
        // give 24 for a full set.
        armorHelmet = builder.comment("Helmet armor points.", "头盔护甲值。").defineInRange("armorHelmet", 4, 0, Integer.MAX_VALUE);
        armorChestplate = builder.comment("Chestplate armor points.", "胸甲护甲值。")
                .defineInRange("armorChestplate", 9, 0, Integer.MAX_VALUE);
        armorLeggings = builder.comment("Leggings armor points.", "护腿护甲值。")
                .defineInRange("armorLeggings", 7, 0, Integer.MAX_VALUE);
        armorBoots = builder.comment("Boots armor points.", "靴子护甲值。").defineInRange("armorBoots", 4, 0, Integer.MAX_VALUE);
        // Float.MAX_VALUE is widened to double for the upper bound, so any non-negative value up
        // to the largest finite float is accepted.
        toughnessPerPiece = builder.comment("Armor toughness per piece.", "每件护甲韧性。")
                .defineInRange("toughnessPerPiece", 3.5D, 0D, Float.MAX_VALUE);
        // The 0–1 bound applies to each piece, not to a sum. Four pieces at the default 0.4 would
        // add up to 1.6.
        knockbackResistancePerPiece = builder.comment("Knockback resistance per piece, as a fraction.",
                        "每件击退抗性，比例。")
                .defineInRange("knockbackResistancePerPiece", 0.4D, 0D, 1D);
        // Unlike the fractional fields, this is a whole-number percent from 0 to 100. Four pieces
        // at the default 6 make 24 if added.
        soulDiscountPercentPerPiece = builder.comment("Soul discount per piece, in percent.", "每件灵魂减耗，百分数。")
                .defineInRange("soulDiscountPercentPerPiece", 6, 0, 100);
        evasionChancePerPiece = builder.comment("Evasion chance per piece, as a fraction; total capped at one.",
                        "每件闪避概率，比例；合计不超过一。")
                .defineInRange("evasionChancePerPiece", 0.1D, 0D, 1D);
        voidDamageReductionPerPiece = builder.comment("Falling-out-of-world damage reduction per piece, as a fraction.",
                        "每件坠入虚空伤害减免，比例。")
                .defineInRange("voidDamageReductionPerPiece", 0.25D, 0D, 1D);
        fullSetMeleeDamageBonus = builder.comment("Full-set additional melee damage, as a fraction.",
                        "全套近战伤害额外加成，比例。")
                .defineInRange("fullSetMeleeDamageBonus", 0.15D, 0D, 100D);
        // The upper bound is again Float.MAX_VALUE widened to double. Zero is inside the range,
        // which is what lets the recovery be switched off.
        regenerationAmount = builder.comment("Health restored by the full set every two seconds; zero disables recovery.",
                        "全套每两秒回复的生命值；零关闭恢复。")
                .defineInRange("regenerationAmount", 1D, 0D, Float.MAX_VALUE);
        builder.pop();
    }

    /**
     * A static nested class, so it holds no reference to a NihilArmorConfig instance and can be
     * constructed on its own with any builder.
     */
    public static final class Domain {
        public final BooleanValue enabled;
        public final DoubleValue armorHealthThreshold;
        public final DoubleValue armorTriggerChance;
        public final DoubleValue radius;
        public final DoubleValue halfHeight;
        public final DoubleValue evasionMultiplier;
        public final IntValue cooldownTicks;
        public final IntValue durationTicks;

        public Domain(Builder builder) {
            builder.comment("Void domain shared by armor and sword; cooldown begins at activation.",
                    "护甲与剑共用的虚无领域；冷却从启动时计算。").push("nihil_domain");
            enabled = builder.comment("Enable both armor and sword domain activation.", "启用护甲与剑的领域触发。")
                    .define("enabled", true);
            armorHealthThreshold = builder.comment(
                            "Armor activation requires health strictly below this fraction after damage.", "护甲触发要求受击后生命比例严格低于此值。")
                    .defineInRange("armorHealthThreshold", 0.75D, 0D, 1D);
            armorTriggerChance = builder.comment(
                            "Armor activation chance after qualifying damage; zero leaves sword activation available.",
                            "符合条件的护甲受击触发概率；零仍允许剑触发。")
                    .defineInRange("armorTriggerChance", 0.25D, 0D, 1D);
            // At 20 ticks per second, the default 160 ticks is 8 seconds and the 72000 cap is one
            // hour. The default duration of 80 ticks, 4 seconds, is shorter than the default
            // cooldown.
            cooldownTicks = builder.comment(
                            "Shared cooldown in ticks; zero disables the timer, not active-domain reentry protection.",
                            "共享冷却，游戏刻；零关闭计时，活动领域仍禁止重入。")
                    .defineInRange("cooldownTicks", 160, 0, 72000);
            // The floor is 25 ticks, unlike cooldownTicks, which can be 0. So the configured
            // lifetime can never be set below 1.25 seconds.
            durationTicks = builder.comment("Domain lifetime in ticks, including its opening and closing.",
                            "领域持续时间，游戏刻，包含展开与收束。")
                    .defineInRange("durationTicks", 80, 25, 72000);
            // Both extents have a 0.1-block floor, so the domain cannot be configured with zero
            // size. The defaults span 20 blocks across and 6 blocks top to bottom.
            radius = builder.comment("Maximum horizontal domain radius, in blocks.", "领域最大水平半径，格。")
                    .defineInRange("radius", 10D, 0.1D, 64D);
            halfHeight = builder.comment("Domain height above and below its center, in blocks.",
                            "领域中心上方和下方各自的高度，格。")
                    .defineInRange("halfHeight", 3D, 0.1D, 32D);
            evasionMultiplier = builder.comment("Multiplier to armor evasion while its owner has an active domain.",
                            "持有者领域活动时的护甲闪避概率倍率。")
                    .defineInRange("evasionMultiplier", 1.5D, 0D, 100D);
            // Closes nihil_domain so that any entries the caller defines afterwards land back at
            // its own level.
            builder.pop();
        }
    }
}
