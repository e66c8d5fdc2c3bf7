/*
 * Defines the spell_visuals section of local visual toggles, strengths and budgets. Unlike the
 * other config classes here, the constructor assigns static fields. Once one instance is built,
 * the handles can be read from anywhere without holding that instance, and building a second
 * instance against another builder would repoint every field.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class SpellVisualConfig {
    /**
     * Static and non-final, and null until the constructor runs, so calling get() on any of these
     * handles earlier throws NullPointerException.
     */
    public static ForgeConfigSpec.BooleanValue BLOOM;
    public static ForgeConfigSpec.BooleanValue SPARKS;
    public static ForgeConfigSpec.BooleanValue WARP;
    public static ForgeConfigSpec.BooleanValue GEOMANCY_SCREEN_DETAIL;
    /**
     * Stored under the key maxProjectiles, not a key matching this field's name.
     */
    public static ForgeConfigSpec.IntValue MAX_VISUALS;
    public static ForgeConfigSpec.IntValue MAX_SPARKS;
    public static ForgeConfigSpec.IntValue STARFALL_IMPACT_SHAKE;
    public static ForgeConfigSpec.IntValue STARFALL_BOUNDARY_INTENSITY;

    public SpellVisualConfig(ForgeConfigSpec.Builder builder) {
        builder.push("spell_visuals");

        BLOOM = builder.comment("Enable local spell bloom.", "启用本地法术泛光。")
                .define("bloom", true);
        GEOMANCY_SCREEN_DETAIL = builder.comment(
                        "Animated portal detail for local geomancy buffs and boundary screen pressure; false keeps "
                                + "flat edge coverage.",
                        "本地晶化/奥术化及越界压力的动态传送门细节；关闭后保留平面边缘覆盖。")
                .define("geomancyScreenDetail", true);
        SPARKS = builder.comment("Enable local spell sparks.", "启用本地法术火花。")
                .define("sparks", true);
        WARP = builder.comment("Local background distortion; safely skipped when depth cannot be resolved.",
                        "本地背景扭曲；无法解析深度时安全跳过。")
                .define("localWarp", true);
        // The value is a percent, so 50 means half strength. The default 100 is also the maximum,
        // so this setting can only weaken the shake, never amplify it.
        STARFALL_IMPACT_SHAKE = builder.comment(
                        "Starfall landing camera impulse strength in percent. 0 disables it; also scaled by vanilla Screen Effects.",
                        "星落落地镜头冲击强度，单位百分数；0关闭，同时受原版屏幕效果设置缩放。")
                .defineInRange("starfallImpactShake", 100, 0, 100);
        STARFALL_BOUNDARY_INTENSITY = builder.comment(
                        "Boundary screen pressure percent; 0 disables the filter without changing server traction.",
                        "越界屏幕压力强度，单位百分数；0关闭滤镜，不改变服务端牵引。")
                .defineInRange("starfallBoundaryIntensity", 100, 0, 100);
        // The lower bound 8 means the projectile budget can never be set to zero, unlike
        // maxSparks, where 0 disables sparks.
        MAX_VISUALS = builder.comment(
                        "Local projectile visual budget; does not limit server entities.",
                        "本地投射物视觉数量预算，不限制服务端实体。")
                .defineInRange("maxProjectiles", 128, 8, 256);
        MAX_SPARKS = builder.comment("Local spark visual budget; 0 disables sparks.",
                        "本地火花视觉数量预算，0禁用。")
                .defineInRange("maxSparks", 192, 0, 512);

        builder.pop();
    }
}
