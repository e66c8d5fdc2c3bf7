/*
 * Holds Meteor Focus tuning in two forms. Flight, targeting and sound behaviour are compile-time
 * constants. Damage, cooldown and soul cost are Forge config handles that the constructor
 * registers under spells.geomancy.meteor. The handles are static, so they stay null until an
 * instance has been built against a builder. damage picks one of the three damage handles by tier
 * and hands that choice to Config.read as a supplier.
 */
package com.renvivel.goeticlegacy.config;

import com.renvivel.goeticlegacy.Config;

import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;

public final class MeteorConfig {
    public static final double SPEED = 1.8;
    public static final int LIFETIME = 40;
    public static final int FLIGHT_SEEK_INTERVAL = 5;
    public static final int FLIGHT_SEEK_RANGE = 24;
    public static final double SPLASH_RADIUS = 1.5;
    public static final double SPLASH_RATIO = 0.5;
    public static final boolean AXIS_ENHANCED = true;
    public static final double AXIS_RADIUS = 2;
    public static final boolean HOMING = true;
    public static final double STAFF_RADIUS = 0.5;
    public static final int TARGET_RANGE = 32;
    public static final int CAST_TICKS = 0;
    public static final double AIM_ASSIST_ANGLE = 10;
    public static final SoundSet SOUND_SET = SoundSet.A;

    public static ForgeConfigSpec.IntValue SOUL_COST;
    public static ForgeConfigSpec.IntValue COOLDOWN;
    public static ForgeConfigSpec.DoubleValue TIER_ZERO_DAMAGE;
    public static ForgeConfigSpec.DoubleValue TIER_ONE_DAMAGE;
    public static ForgeConfigSpec.DoubleValue TIER_TWO_DAMAGE;

    /**
     * This constructor assigns static fields, so building a second instance replaces every handle
     * with one from the newer builder.
     */
    public MeteorConfig(ForgeConfigSpec.Builder b) {
        b.comment("--- Meteor Focus ---", "--- 流星聚晶 ---").push("spells.geomancy.meteor");
        TIER_ZERO_DAMAGE = b.comment("Direct damage without a matching staff (tier 0).", "未使用对应法杖时的直击伤害（0档）。").defineInRange("tier0Damage", 6.0, 0, 10000);
        TIER_ONE_DAMAGE = b.comment("Tier 1 direct damage with the matching Geomancy Staff.", "装备对应大地法杖时的1档直击伤害。").defineInRange("tier1Damage", 6.9, 0, 40000);
        TIER_TWO_DAMAGE = b.comment("Direct damage with Axis Mundi enhancement (tier 2).", "使用几何之轴强化时的直击伤害（2档）。").defineInRange("tier2Damage", 9.0, 0, 40000);
        // The lower bound of 1 keeps the cooldown from being configured to zero ticks.
        COOLDOWN = b.comment("Cast cooldown, in ticks.", "施法冷却，单位游戏刻。").defineInRange("cooldownTicks", 10, 1, 1200);
        SOUL_COST = b.comment("Soul energy cost.", "灵魂消耗。").defineInRange("soulCost", 16, 0, 10000);
        // push() split the dotted path into three levels
        b.pop(3);
    }

    public enum SoundSet {A, B}

    /**
     * Only 2 and 1 select their own handle. Any other value, such as 0, 3 or -1, falls through to
     * the tier-zero damage, which defaults to 6.0.
     */
    public static double damage(int tier) {
        return Config.read(() -> tier == 2 ? TIER_TWO_DAMAGE : tier == 1 ? TIER_ONE_DAMAGE : TIER_ZERO_DAMAGE);
    }
}
