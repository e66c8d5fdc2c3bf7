/*
 * Defines the mod's client-side Forge config. A static block builds one ForgeConfigSpec.Builder
 * and pushes named sections: client, tabletop, geomancy_screen, holy_dot, prefab_visuals, lantern,
 * gales_wake, nihil_sword and debug_diagnostics. Each value is declared with bilingual comments, a
 * default and, for numbers, a range. The same builder then passes through SpellVisualConfig and
 * UnholyScrollDisplayConfig before build() produces CLIENT_SPEC. Nested enums fix the allowed
 * names for enum entries. setModConfig keeps the registered ModConfig so that save() can write
 * changed values back.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Every member is static. The first use of the class, whether registering CLIENT_SPEC or reading
 * any handle, runs the static block once, and all handles stay fixed after that.
 */
public class ClientConfig {
    /**
     * Assigned last, after the two helper configs have added their entries, so the spec covers
     * every section built here and in those classes.
     */
    public static final ForgeConfigSpec CLIENT_SPEC;
    /**
     * Its constructor receives the shared builder and adds its own entries to it.
     */
    public static final SpellVisualConfig SPELL_VISUALS;
    public static final UnholyScrollDisplayConfig UNHOLY_SCROLL_DISPLAY;
    /**
     * Range 0 to 6, default 3. The config text describes 0 and 3 as the same middle-left spot.
     */
    public static final ForgeConfigSpec.IntValue FOCUS_OVERLAY_PRESET;
    public static final ForgeConfigSpec.EnumValue<FocusHudOrientation> FOCUS_HUD_ORIENTATION;
    public static final ForgeConfigSpec.EnumValue<FocusHudActivePlacement>
            FOCUS_HUD_ACTIVE_PLACEMENT;

    /**
     * Range 0 to 100, default 40. According to its config text, 0 hides only this screen layer.
     */
    public static final ForgeConfigSpec.IntValue GEOMANCY_SCREEN_COVERAGE;
    public static final ForgeConfigSpec.EnumValue<GeomancyScreenPixels> GEOMANCY_SCREEN_PIXELS;

    public static final ForgeConfigSpec.BooleanValue HOLY_DOT_ENABLED;
    public static final ForgeConfigSpec.IntValue HOLY_DOT_PRESET;
    public static final ForgeConfigSpec.BooleanValue HOLY_DOT_HEALTH_BORDER_ENABLED;

    public static final ForgeConfigSpec.IntValue PREFAB_VISUAL_QUALITY;
    /**
     * Range 0 to 4096, default 1024. At 0 the cap allows no preview blocks.
     */
    public static final ForgeConfigSpec.IntValue PREFAB_MAX_GHOST_BLOCKS;
    /**
     * Range 0 to 2048, default 768.
     */
    public static final ForgeConfigSpec.IntValue PREFAB_MAX_ANIMATED_BLOCKS;
    public static final ForgeConfigSpec.BooleanValue PREFAB_DOMAIN_ENABLED;
    public static final ForgeConfigSpec.BooleanValue PREFAB_MUSIC_ENABLED;

    public static final ForgeConfigSpec.BooleanValue LANTERN_NATIVE_DYNAMIC_LIGHT_ENABLED;
    public static final ForgeConfigSpec.BooleanValue GALES_WAKE_REMOTE_BLADE_GLINT;
    public static final ForgeConfigSpec.BooleanValue NIHIL_SWORD_LEFT_CLICK_WAVE;
    public static final ForgeConfigSpec.BooleanValue NIHIL_SWORD_BLADE_TRAIL;
    public static final ForgeConfigSpec.BooleanValue VFX_DEBUG_ENABLED;
    public static final ForgeConfigSpec.EnumValue<TabletopReadoutDuration>
            TABLETOP_READOUT_DURATION;
    public static final ForgeConfigSpec.EnumValue<MirrorCompatibilityMode>
            MIRROR_COMPATIBILITY_MODE;
    public static final ForgeConfigSpec.EnumValue<MirrorSceneCopyMode>
            MIRROR_SCENE_COPY_MODE;
    public static final ForgeConfigSpec.EnumValue<MirrorPlanarMode> MIRROR_PLANAR_MODE;
    public static final ForgeConfigSpec.EnumValue<MirrorResolutionPreset>
            MIRROR_RESOLUTION_PRESET;
    public static final ForgeConfigSpec.BooleanValue MIRROR_IDLE_THROTTLE;
    /**
     * Limited to 1 through 3, default 3. A lower bound of 1 means at least one plane is always
     * allowed.
     */
    public static final ForgeConfigSpec.IntValue MIRROR_MAX_PLANES;
    public static final ForgeConfigSpec.EnumValue<MirrorRecursionMode>
            MIRROR_RECURSION_MODE;

    static {
        // One builder serves every section. Each push must be matched by a pop before the next
        // push, or later keys nest under the wrong path. For example, buffCoverage ends up as
        // geomancy_screen.buffCoverage only because client and tabletop were popped first.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("client");
        // The first comment string is English and the second Chinese, and each string becomes its
        // own comment line in the file. On load, defineInRange makes Forge replace a stored number
        // outside the range with the default. For example, a stored 9 here is corrected back to 3.
        FOCUS_OVERLAY_PRESET = builder.comment(
                "Fallback HUD layout: 0/3 middle-left, 1 middle-right, "
                        + "2 bottom-left, 4 right of center, 5/6 left/right of hotbar.",
                        "未保存HUD布局时的位置：0/3左中、1右中、2左下、4中央偏右、"
                                + "5快捷栏左、6快捷栏右。")
                .defineInRange("focusOverlayPreset", 3, 0, 6);
        // defineEnum stores the constant name. A name that matches no FocusHudOrientation constant
        // is corrected to VERTICAL.
        FOCUS_HUD_ORIENTATION = builder.comment(
                "Focus card orientation: VERTICAL or HORIZONTAL.",
                "聚晶卡列方向：VERTICAL为纵向，HORIZONTAL为横向。")
                .defineEnum("focusHudOrientation", FocusHudOrientation.VERTICAL);
        FOCUS_HUD_ACTIVE_PLACEMENT = builder.comment(
                "Active Focus position: CENTER, LEADING or TRAILING along the card row/column.",
                "当前聚晶在卡列中的位置：CENTER居中，LEADING首端，TRAILING末端。")
                .defineEnum(
                        "focusHudActivePlacement",
                        FocusHudActivePlacement.CENTER);
        builder.pop();

        builder.push("tabletop");
        // The two durations match the PERSISTENT and TEN_SECONDS constants declared below.
        TABLETOP_READOUT_DURATION = builder.comment(
                "World-space tabletop results: persistent while the source exists, "
                        + "or ten seconds after reveal.",
                        "桌游世界读数：随来源持续显示，或在揭晓十秒后消失。")
                .defineEnum(
                        "readoutDuration",
                        TabletopReadoutDuration.PERSISTENT);
        builder.pop();

        builder.push("geomancy_screen");
        GEOMANCY_SCREEN_COVERAGE = builder.comment(
                "Crystallization/arcanization screen-edge coverage; 0 hides this "
                        + "layer without changing boundary pressure.",
                        "晶化和奥术化屏幕效果的边缘覆盖范围；0关闭此层，不影响越"
                                + "界压力。")
                .defineInRange("buffCoverage", 40, 0, 100);
        // The default is PIXELS_4, not HD.
        GEOMANCY_SCREEN_PIXELS = builder.comment(
                "Texture preset: HD (original), PIXELS_4, PIXELS_8 or PIXELS_12.",
                "晶化和奥术化纹理预设：HD为原分辨率，PIXELS_4、"
                        + "PIXELS_8、PIXELS_12为对应像素尺寸。")
                .defineEnum("buffPixels", GeomancyScreenPixels.PIXELS_4);
        builder.pop();

        builder.push("holy_dot");
        // This switch covers both the panel and the border. HOLY_DOT_HEALTH_BORDER_ENABLED below
        // controls the border on its own.
        HOLY_DOT_ENABLED = builder.comment(
                "Show the Flawless Set damage-delay panel and gold armor border.",
                "显示无瑕套装的伤害延缓信息面板和护甲条金色边框。")
                .define("holyDotEnabled", true);
        // Range 0 to 5, default 0. This is one fewer slot than the focus overlay preset.
        HOLY_DOT_PRESET = builder.comment(
                "Damage-delay panel position: 0 bottom-left, 1 bottom-right, "
                        + "2 top-left, 3 top-right, 4/5 left/right of hotbar.",
                        "伤害延缓面板位置：0左下、1右下、2左上、3右上、4快捷栏左、"
                                + "5快捷栏右。")
                .defineInRange("holyDotPreset", 0, 0, 5);
        HOLY_DOT_HEALTH_BORDER_ENABLED = builder.comment(
                "Show the gold armor border independently of the damage-delay panel.",
                "显示护甲条金色边框；不影响伤害延缓信息面板。")
                .define("holyDotHealthBorderEnabled", true);
        builder.pop();

        builder.push("prefab_visuals");
        // Only 0 versus nonzero matters according to its text, so 1, 2 and 3 all mean full
        // effects. The range stays 0 to 3 so older files holding 1 or 3 remain valid.
        PREFAB_VISUAL_QUALITY = builder.comment(
                "Legacy visual switch: 0 off; any value from 1 to 3 enables full effects.",
                "兼容旧版视觉开关：0=关闭，1~3 任意值=完整特效")
                .defineInRange("quality", 2, 0, 3);
        PREFAB_MAX_GHOST_BLOCKS = builder.comment(
                "Maximum pending building blocks shown in the preview.", "待建方块预览的数量上限。")
                .defineInRange("maxGhostBlocks", 1024, 0, 4096);
        PREFAB_MAX_ANIMATED_BLOCKS = builder.comment(
                "Maximum concurrent materialization overlay animations.", "同时进行的实体化覆盖动画数量上限")
                .defineInRange("maxAnimatedBlocks", 768, 0, 2048);
        PREFAB_DOMAIN_ENABLED = builder.comment(
                "Enable local prefab domain visuals.", "启用本地预制建筑领域视觉。")
                .define("domainEnabled", true);
        PREFAB_MUSIC_ENABLED = builder.comment(
                "Enable local prefab music.", "启用本地预制建筑音乐。")
                .define("musicEnabled", true);
        builder.pop();

        builder.push("lantern");
        LANTERN_NATIVE_DYNAMIC_LIGHT_ENABLED = builder.comment(
                "Enable client-side moving light from held lanterns without a shader pack",
                "未使用光影包时，启用手持提灯的本地移动光源。")
                .define("nativeDynamicLightEnabled", true);
        builder.pop();

        builder.push("gales_wake");
        // This call passes three strings, so the English sentence is split over two comment lines
        // in the file, and the Chinese text follows on a third.
        GALES_WAKE_REMOTE_BLADE_GLINT = builder.comment(
                "Whether remote wind blades from an enchanted Gale's Wake show the "
                        + "enchantment glint palette Only affects local rendering; damage and",
                "enchantment state are unchanged",
                        "附魔玉影凌风远程风刃使用附魔闪光配色；仅影响本地绘制，"
                                + "不改伤害或附魔状态。")
                .define("remoteBladeGlint", true);
        builder.pop();

        builder.push("nihil_sword");
        NIHIL_SWORD_LEFT_CLICK_WAVE = builder.comment(
                "Fire Void Sword waves with the attack key and disable right-click waves.",
                "使用攻击键发射虚无剑气，并关闭右键剑气。")
                .define("leftClickWave", false);
        NIHIL_SWORD_BLADE_TRAIL = builder.comment(
                "Show blade-following Void Sword slash trails in first and third person.",
                "显示第一与第三人称挥剑时跟随虚无之剑剑锋的刀光。")
                .define("bladeTrail", true);
        builder.pop();

        builder.push("debug_diagnostics");
        // Unlike its neighbours, this entry has a single English comment string.
        VFX_DEBUG_ENABLED = builder
                .comment("Local VFX preview commands, development environment only.")
                .define("vfxDebugEnabled", true);
        // The four documented behaviours map one-to-one onto the MirrorCompatibilityMode
        // constants.
        MIRROR_COMPATIBILITY_MODE = builder.comment(
                "Mirror compatibility: AUTO uses backend policy; SAFE disables "
                        + "planar reflection; FULL enables legacy capture; "
                        + "OFF disables both",
                        "镜面兼容：AUTO遵循后端策略；SAFE关闭平面反射；FULL"
                                + "启用旧捕获；OFF同时关闭两者。")
                .defineEnum("mirrorCompatibilityMode", MirrorCompatibilityMode.AUTO);
        MIRROR_SCENE_COPY_MODE = builder.comment(
                "Independent scene copy override. TEXTURE_COPY is experimental "
                        + "and only for manual backend testing",
                "独立场景复制覆盖；TEXTURE_COPY为实验选项，仅供手工测试后端。")
                .defineEnum(
                        "mirrorSceneCopyMode",
                        MirrorSceneCopyMode.AUTO);
        // FULL is kept in MirrorPlanarMode so that a file still holding it parses as a valid name
        // and is not reset to the default. Its text says FULL is handled like AUTO.
        MIRROR_PLANAR_MODE = builder.comment(
                "Mirror reflection: AUTO follows compatibility policy. DISABLED "
                        + "uses the silver finish. Legacy FULL follows AUTO.",
                        "镜面反射：AUTO 遵循兼容策略，DISABLED 使用银灰材质。"
                                + "旧值 FULL 按 AUTO 处理。")
                .defineEnum("mirrorPlanarMode", MirrorPlanarMode.AUTO);
        // The percentages in the text match the scale factors carried by MirrorResolutionPreset
        // below.
        MIRROR_RESOLUTION_PRESET = builder.comment(
                "Planar mirror reflection resolution scale: LOW (50%), MEDIUM (75%), "
                        + "HIGH (100% native, default).",
                        "平面镜面反射分辨率档位：LOW（50%）、MEDIUM（75%）、HIGH"
                                + "（100% 原生，默认）。")
                .defineEnum(
                        "mirrorResolutionPreset",
                        MirrorResolutionPreset.HIGH);
        // The text describes the throttle as about 30 FPS while the camera is still, returning to
        // full rate on movement or turning.
        MIRROR_IDLE_THROTTLE = builder.comment(
                "Reduce mirror refresh rate to ~30 FPS while the camera is completely "
                        + "stationary, snapping back to 1:1 on movement.",
                        "相机完全静止时将镜面刷新率降至约 30 FPS，移动或转动视角时"
                                + "立即恢复 1:1 同步。")
                .define("mirrorIdleThrottle", true);
        MIRROR_MAX_PLANES = builder.comment(
                "Maximum number of distinct mirror planes rendered live "
                        + "simultaneously (1 to 3, default 3).",
                        "同时实时渲染的不同镜面平面数量上限（1 到 3，默认 3）。")
                .defineInRange("mirrorMaxPlanes", 3, 1, 3);
        // The default is TEMPORAL, which, by its text, reuses other active planes' earlier
        // reflection textures.
        MIRROR_RECURSION_MODE = builder.comment(
                "Mirror-in-mirror appearance inside reflections: OFF hides nested "
                        + "mirrors, FALLBACK draws silver finish, TEMPORAL reuses other "
                        + "active planes' previous reflection textures.",
                        "反射中看到其他镜面的处理方式：OFF 跳过、FALLBACK 绘制银灰"
                                + "材质、TEMPORAL 复用其他活跃平面的跨平面反射纹理实现"
                                + "伪递归。")
                .defineEnum(
                        "mirrorRecursionMode",
                        MirrorRecursionMode.TEMPORAL);
        // This pop closes debug_diagnostics. It has to come before the helper configs run so their
        // sections sit at the top level and not inside it.
        builder.pop();

        // Both constructors add entries to the builder, so they must run before build(). Entries
        // added after build() would not be part of CLIENT_SPEC.
        SPELL_VISUALS = new SpellVisualConfig(builder);
        UNHOLY_SCROLL_DISPLAY = new UnholyScrollDisplayConfig(builder);
        // Building freezes the layout. Each handle above becomes usable once Forge loads a file
        // against this spec.
        CLIENT_SPEC = builder.build();
    }

    /**
     * Accepted names for mirrorCompatibilityMode. Renaming a constant makes existing files holding
     * the old name fall back to AUTO.
     */
    public enum MirrorCompatibilityMode {
        AUTO, FULL, SAFE, OFF
    }

    /**
     * TEXTURE_COPY is marked experimental in the config text. AUTO is the default.
     */
    public enum MirrorSceneCopyMode {
        AUTO, FRAMEBUFFER_BLIT, TEXTURE_COPY, DISABLED
    }

    public enum MirrorPlanarMode {
        AUTO, FULL, DISABLED
    }

    /**
     * Each preset carries a multiplier. LOW gives 0.5, so a 1920-by-1080 size scaled by it becomes
     * 960 by 540. HIGH keeps 1.0, which is native size.
     */
    public enum MirrorResolutionPreset {
        LOW(0.5f), MEDIUM(0.75f), HIGH(1.0f);

        private final float scale;

        MirrorResolutionPreset(float scale) {
            this.scale = scale;
        }

        /**
         * Returns the fixed multiplier passed to the constructor, one of 0.5, 0.75 or 1.0.
         */
        public float scale() {
            return this.scale;
        }
    }

    /**
     * Accepted names for mirrorRecursionMode. The default is TEMPORAL.
     */
    public enum MirrorRecursionMode {
        OFF, FALLBACK, TEMPORAL
    }

    public enum FocusHudOrientation {
        VERTICAL, HORIZONTAL
    }

    /**
     * LEADING and TRAILING refer to the ends of the card row or column, whose direction
     * FocusHudOrientation sets.
     */
    public enum FocusHudActivePlacement {
        CENTER, LEADING, TRAILING
    }

    /**
     * HD keeps the original texture. The other three name pixel-size presets.
     */
    public enum GeomancyScreenPixels {
        HD, PIXELS_4, PIXELS_8, PIXELS_12
    }

    public enum TabletopReadoutDuration {
        PERSISTENT, TEN_SECONDS
    }

    /**
     * Null until setModConfig is called, which keeps save() a no-op before then.
     */
    private static ModConfig clientModConfig;

    /**
     * The caller supplies the ModConfig created for CLIENT_SPEC. A later call replaces the earlier
     * one.
     */
    public static void setModConfig(ModConfig config) {
        clientModConfig = config;
    }

    /**
     * Writes the current values through the stored ModConfig. Without a stored config, changes
     * made through the handles stay in memory and are not written.
     */
    public static void save() {
        if (clientModConfig != null) clientModConfig.save();
    }
}
