/*
 * Declares the meteor ability's server config as one Forge spec, with each entry exposed as a
 * static handle that other code reads at runtime. The static block defines every entry on a single
 * builder and then builds SPEC, so all handles are assigned by the time the class is loaded. Each
 * number is limited to the range given in its defineInRange call. Values are read through the
 * handles only after Forge has loaded the config file registered with SPEC.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class MeteorConfig {
    /**
     * Assigned last, after every define call, because the builder only includes entries that were
     * defined before build().
     */
    public static final ForgeConfigSpec SPEC;

    public static ForgeConfigSpec.IntValue SOUL_COST;
    public static ForgeConfigSpec.IntValue CAST_TICKS;
    public static ForgeConfigSpec.IntValue COOLDOWN;
    public static ForgeConfigSpec.IntValue LIFETIME;
    public static ForgeConfigSpec.DoubleValue DAMAGE;
    public static ForgeConfigSpec.DoubleValue SPEED;
    public static ForgeConfigSpec.DoubleValue SPLASH_RADIUS;
    public static ForgeConfigSpec.DoubleValue SPLASH_RATIO;
    public static ForgeConfigSpec.DoubleValue AXIS_DAMAGE;
    public static ForgeConfigSpec.DoubleValue AXIS_RADIUS;
    public static ForgeConfigSpec.DoubleValue STAFF_DAMAGE;
    public static ForgeConfigSpec.DoubleValue STAFF_RADIUS;
    public static ForgeConfigSpec.BooleanValue AXIS_ENHANCED;
    public static ForgeConfigSpec.BooleanValue HOMING;
    public static ForgeConfigSpec.IntValue TARGET_RANGE;
    public static ForgeConfigSpec.IntValue FLIGHT_SEEK_RANGE;
    public static ForgeConfigSpec.IntValue FLIGHT_SEEK_INTERVAL;
    public static ForgeConfigSpec.DoubleValue AIM_ASSIST_ANGLE;
    public static ForgeConfigSpec.EnumValue<SoundSet> SOUND_SET;

    /**
     * The config stores the constant's name, so renaming A or B would no longer match values
     * already saved.
     */
    public enum SoundSet {A, B}

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        SOUL_COST = b.defineInRange("soulCost", 16, 0, 10000);
        CAST_TICKS = b.comment("0 = 瞬发：Goety 的 IWand#isNotInstant 只看 castDuration > 0，为 0 时改走 DarkWand#MagicResults 立即施放。")
                .defineInRange("castTicks", 0, 0, 200);
        COOLDOWN = b.comment("瞬发后总循环 = 冷却，维持 10 tick (0.5s) 每发的节奏。")
                .defineInRange("cooldownTicks", 10, 1, 1200);
        // At a constant default speed, 1.8 blocks per tick × 40 ticks gives at most 72 blocks of
        // travel.
        LIFETIME = b.defineInRange("lifetimeTicks", 40, 1, 200);
        DAMAGE = b.comment("基础直击伤害；法杖伤害倍率和聚晶档位倍率在此基础上结算。")
                .defineInRange("directDamage", 6.0d, 0.0d, 10000.0d);
        SPLASH_RADIUS = b.comment("命中后的范围伤害半径，单位：格。")
                .defineInRange("splashRadius", 1.5d, 0.0d, 8.0d);
        // With the defaults, splash damage starts at 6.0 × 0.5 = 3.0 before the distance falloff.
        SPLASH_RATIO = b.comment("范围伤害相对直击伤害的比例；随距离线性衰减。")
                .defineInRange("splashDamageRatio", 0.5d, 0.0d, 1.0d);

        AXIS_DAMAGE = b.comment("2 级（世界之枢轴）的直击伤害倍率，不叠加 1 级倍率。")
                .defineInRange("axisDamageMultiplier", 1.5d, 1.0d, 4.0d);
        AXIS_RADIUS = b.defineInRange("axisRadiusMultiplier", 2.0d, 1.0d, 4.0d);
        // With the defaults, a direct hit with a matching staff deals 6.0 × 1.15 = 6.9.
        STAFF_DAMAGE = b.comment("1 级（匹配地系法杖）的直击倍率。")
                .defineInRange("staffDamageMultiplier", 1.15d, 1.0d, 4.0d);
        // With the defaults, the splash reaches 1.5 + 0.5 = 2.0 blocks.
        STAFF_RADIUS = b.comment("1 级（匹配地系法杖）在 splashRadius 之上追加的范围半径。")
                .defineInRange("staffRadiusBonus", 0.5d, 0.0d, 4.0d);
        AXIS_ENHANCED = b.define("axisEnhanced", true);

        HOMING = b.define("homing", true);
        TARGET_RANGE = b.defineInRange("targetRange", 32, 1, 64);
        AIM_ASSIST_ANGLE = b.comment("准星未直接命中实体时，起手索敌的半角（度）。")
                .defineInRange("aimAssistAngleDegrees", 10.0d, 0.0d, 30.0d);
        FLIGHT_SEEK_RANGE = b.comment("未锁定的流星在飞行途中搜索前方目标的距离（格）。")
                .defineInRange("flightSeekRange", 24, 1, 48);
        FLIGHT_SEEK_INTERVAL = b.comment("未锁定流星的索敌间隔（tick）；不同弹体错开扫描。")
                .defineInRange("flightSeekIntervalTicks", 5, 1, 20);
        SPEED = b.comment("Blocks per tick. Homing preserves speed. No terrain destruction.")
                .defineInRange("speed", 1.8d, 0.1d, 8.0d);

        SOUND_SET = b.comment(
                "A = Goety 弹射物语汇 + 紫水晶点缀（cast_spell + projectile_spell / bolt_impact + amethyst）",
                "B = 星芒晶体语汇（shock_cast + projectile_spell / ice_spike_hit + bolt_impact）",
                "两套都是实机试听的候选，音效由服务端广播，因此这是服务端权威设置。"
        ).defineEnum("soundSet", SoundSet.A);
        // The spec takes its comments, defaults and ranges from the builder at this point.
        SPEC = b.build();
    }
}
