/*
 * Declares the mod's client-side Forge config spec. One static initializer walks a single
 * ForgeConfigSpec.Builder through named sections: client, geomancy_screen, holy_dot,
 * prefab_visuals, lantern, gales_wake, void_sword and debug_diagnostics. Each returned value
 * handle is stored in a public static final field. The same builder then goes to SpellVisualConfig
 * and UnholyScrollDisplayConfig before CLIENT_SPEC is built. The loaded ModConfig is kept
 * separately through setModConfig so that save() can write changes back, and save() does nothing
 * until it is set.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ClientConfig {
    /**
     * Assigned only after every define call, because build() turns the entries collected so far
     * into the spec.
     */
    public static final ForgeConfigSpec CLIENT_SPEC;
    public static final SpellVisualConfig SPELL_VISUALS;
    public static final UnholyScrollDisplayConfig UNHOLY_SCROLL_DISPLAY;

    /**
     * Each handle is bound to the path of its enclosing pushed section plus its key, for example
     * client.focusOverlayPreset. The config file shows those key strings, not these field names.
     */
    public static final ForgeConfigSpec.IntValue FOCUS_OVERLAY_PRESET;
    public static final ForgeConfigSpec.EnumValue<FocusHudOrientation> FOCUS_HUD_ORIENTATION;
    public static final ForgeConfigSpec.EnumValue<FocusHudActivePlacement> FOCUS_HUD_ACTIVE_PLACEMENT;
    public static final ForgeConfigSpec.IntValue GEOMANCY_SCREEN_COVERAGE;
    public static final ForgeConfigSpec.EnumValue<GeomancyScreenPixels> GEOMANCY_SCREEN_PIXELS;
    public static final ForgeConfigSpec.BooleanValue HOLY_DOT_ENABLED;
    public static final ForgeConfigSpec.IntValue HOLY_DOT_PRESET;
    public static final ForgeConfigSpec.BooleanValue HOLY_DOT_HEALTH_BORDER_ENABLED;
    public static final ForgeConfigSpec.IntValue PREFAB_VISUAL_QUALITY;
    public static final ForgeConfigSpec.IntValue PREFAB_MAX_GHOST_BLOCKS;
    public static final ForgeConfigSpec.IntValue PREFAB_MAX_ANIMATED_BLOCKS;
    public static final ForgeConfigSpec.BooleanValue PREFAB_DOMAIN_ENABLED;
    public static final ForgeConfigSpec.BooleanValue PREFAB_MUSIC_ENABLED;
    public static final ForgeConfigSpec.BooleanValue LANTERN_NATIVE_DYNAMIC_LIGHT_ENABLED;
    public static final ForgeConfigSpec.BooleanValue GALES_WAKE_REMOTE_BLADE_GLINT;
    public static final ForgeConfigSpec.BooleanValue VOID_SWORD_LEFT_CLICK_WAVE;
    public static final ForgeConfigSpec.BooleanValue VOID_SWORD_BLADE_TRAIL;
    public static final ForgeConfigSpec.EnumValue<MirrorCompatibilityMode> MIRROR_COMPATIBILITY_MODE;
    public static final ForgeConfigSpec.EnumValue<MirrorSceneCopyMode> MIRROR_SCENE_COPY_MODE;
    public static final ForgeConfigSpec.EnumValue<MirrorPlanarMode> MIRROR_PLANAR_MODE;

    public enum MirrorCompatibilityMode { AUTO, FULL, SAFE, OFF }
    public enum MirrorSceneCopyMode { AUTO, FRAMEBUFFER_BLIT, TEXTURE_COPY, DISABLED }
    public enum MirrorPlanarMode { AUTO, FULL, DISABLED }

    public enum FocusHudOrientation {
        VERTICAL,
        HORIZONTAL
    }

    public enum FocusHudActivePlacement {
        CENTER,
        LEADING,
        TRAILING
    }

    public enum GeomancyScreenPixels {
        HD,
        PIXELS_4,
        PIXELS_8,
        PIXELS_12
    }

    /**
     * Null until setModConfig is called; it is not part of the spec, only the loaded config object
     * used for saving.
     */
    private static ModConfig clientModConfig;

    static {
        // One builder is shared by all sections, so every push needs a matching pop; an unmatched
        // push would nest every later section under it.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        builder.push("client");
        // Default 3, and values outside 0 to 6 fail the spec's range check; per the comment, 0 and
        // 3 give the same middle-left position.
        FOCUS_OVERLAY_PRESET = builder
                .comment(
                        "Fallback HUD layout: 0/3 middle-left, 1 middle-right, 2 bottom-left, 4 right of center, 5/6 left/right of hotbar.",
                        "未保存HUD布局时的位置：0/3左中、1右中、2左下、4中央偏右、5快捷栏左、6快捷栏右。"
                )
                .defineInRange("focusOverlayPreset", 3, 0, 6);
        FOCUS_HUD_ORIENTATION = builder
                .comment("Focus card orientation: VERTICAL or HORIZONTAL.",
                        "聚晶卡列方向：VERTICAL为纵向，HORIZONTAL为横向。")
                .defineEnum("focusHudOrientation", FocusHudOrientation.VERTICAL);
        FOCUS_HUD_ACTIVE_PLACEMENT = builder
                .comment("Active Focus position: CENTER, LEADING or TRAILING along the card row/column.",
                        "当前聚晶在卡列中的位置：CENTER居中，LEADING首端，TRAILING末端。")
                .defineEnum("focusHudActivePlacement", FocusHudActivePlacement.CENTER);
        builder.pop();

        builder.push("geomancy_screen");
        // Stored under geomancy_screen.buffCoverage, whose key does not follow the field name;
        // range 0 to 100, default 40.
        GEOMANCY_SCREEN_COVERAGE = builder.comment(
                "Crystallization/arcanization screen-edge coverage; 0 hides this layer without changing boundary pressure.",
                "晶化和奥术化屏幕效果的边缘覆盖范围；0关闭此层，不影响越界压力。"
        ).defineInRange("buffCoverage", 40, 0, 100);
        GEOMANCY_SCREEN_PIXELS = builder.comment(
                "Texture preset: HD (original), PIXELS_4, PIXELS_8 or PIXELS_12.",
                "晶化和奥术化纹理预设：HD为原分辨率，PIXELS_4、PIXELS_8、PIXELS_12为对应像素尺寸。"
        ).defineEnum("buffPixels", GeomancyScreenPixels.PIXELS_4);
        builder.pop();

        builder.push("holy_dot");
        HOLY_DOT_ENABLED = builder
                .comment("Show the Flawless Set damage-delay panel and gold armor border.",
                        "显示无瑕套装的伤害延缓信息面板和护甲条金色边框。")
                .define("holyDotEnabled", true);
        HOLY_DOT_PRESET = builder
                .comment("Damage-delay panel position: 0 bottom-left, 1 bottom-right, 2 top-left, 3 top-right, 4/5 left/right of hotbar.",
                        "伤害延缓面板位置：0左下、1右下、2左上、3右上、4快捷栏左、5快捷栏右。")
                .defineInRange("holyDotPreset", 0, 0, 5);
        // Defined as a boolean separate from HOLY_DOT_ENABLED, with both defaulting to true; how
        // the two combine is left to the code that reads them.
        HOLY_DOT_HEALTH_BORDER_ENABLED = builder
                .comment("Show the gold armor border independently of the damage-delay panel.",
                        "显示护甲条金色边框；不影响伤害延缓信息面板。")
                .define("holyDotHealthBorderEnabled", true);
        builder.pop();

        builder.push("prefab_visuals");
        // Range 0 to 3, default 2; per its comment, only the difference between zero and non-zero
        // matters.
        PREFAB_VISUAL_QUALITY = builder.comment(
                "Legacy visual switch: 0 off; any value from 1 to 3 enables full effects.",
                "兼容旧版视觉开关：0=关闭，1~3 任意值=完整特效"
        ).defineInRange("quality", 2, 0, 3);
        // Both block limits accept 0: ghost blocks range 0 to 4096 (default 1024) and animated
        // overlays 0 to 2048 (default 768).
        PREFAB_MAX_GHOST_BLOCKS = builder.comment(
                "Maximum pending building blocks shown in the preview.",
                "待建方块预览的数量上限。"
        ).defineInRange("maxGhostBlocks", 1024, 0, 4096);
        PREFAB_MAX_ANIMATED_BLOCKS = builder.comment(
                "Maximum concurrent materialization overlay animations.",
                "同时进行的实体化覆盖动画数量上限"
        ).defineInRange("maxAnimatedBlocks", 768, 0, 2048);
        PREFAB_DOMAIN_ENABLED = builder.comment(
                "Enable local prefab domain visuals.",
                "启用本地预制建筑领域视觉。"
        ).define("domainEnabled", true);
        PREFAB_MUSIC_ENABLED = builder.comment(
                "Enable local prefab music.",
                "启用本地预制建筑音乐。"
        ).define("musicEnabled", true);
        builder.pop();

        builder.push("lantern");
        LANTERN_NATIVE_DYNAMIC_LIGHT_ENABLED = builder.comment(
                "Enable client-side moving light from held lanterns without a shader pack",
                "未使用光影包时，启用手持提灯的本地移动光源。"
        ).define("nativeDynamicLightEnabled", true);
        builder.pop();

        builder.push("gales_wake");
        GALES_WAKE_REMOTE_BLADE_GLINT = builder.comment(
                "Whether remote wind blades from an enchanted Gale's Wake show the enchantment glint palette Only affects local rendering; damage and",
                "enchantment state are unchanged",
                "附魔玉影凌风远程风刃使用附魔闪光配色；仅影响本地绘制，不改伤害或附魔状态。"
        ).define("remoteBladeGlint", true);
        builder.pop();

        builder.push("void_sword");
        // Defaults to false, so right-click waves stay the firing input unless the player turns
        // this on.
        VOID_SWORD_LEFT_CLICK_WAVE = builder.comment(
                "Fire Void Sword waves with the attack key and disable right-click waves.",
                "使用攻击键发射虚无剑气，并关闭右键剑气。"
        ).define("leftClickWave", false);
        VOID_SWORD_BLADE_TRAIL = builder.comment(
                "Show blade-following Void Sword slash trails in first and third person.",
                "显示第一与第三人称挥剑时跟随虚无之剑剑锋的刀光。"
        ).define("bladeTrail", true);
        builder.pop();

        builder.push("debug_diagnostics");
        // The three mirror overrides sit under debug_diagnostics, so their file keys read
        // debug_diagnostics.mirror..., and each defaults to AUTO.
        MIRROR_COMPATIBILITY_MODE = builder
                .comment("Mirror compatibility: AUTO uses backend policy; SAFE disables planar reflection; FULL enables legacy capture; OFF disables both",
                        "镜面兼容：AUTO遵循后端策略；SAFE关闭平面反射；FULL启用旧捕获；OFF同时关闭两者。")
                .defineEnum("mirrorCompatibilityMode", MirrorCompatibilityMode.AUTO);
        MIRROR_SCENE_COPY_MODE = builder
                .comment("Independent scene copy override. TEXTURE_COPY is experimental and only for manual backend testing",
                        "独立场景复制覆盖；TEXTURE_COPY为实验选项，仅供手工测试后端。")
                .defineEnum("mirrorSceneCopyMode", MirrorSceneCopyMode.AUTO);
        MIRROR_PLANAR_MODE = builder
                .comment("Planar reflection override; FULL may hang unverified laptop GPU drivers.",
                        "平面反射模式覆盖；FULL可能导致尚未验证的笔记本显卡驱动挂起。")
                .defineEnum("mirrorPlanarMode", MirrorPlanarMode.AUTO);
        builder.pop();

        // Called after the last pop, so these helpers start at the builder's root level. They get
        // the builder before build(), so whatever they define becomes part of CLIENT_SPEC.
        SPELL_VISUALS = new SpellVisualConfig(builder);
        UNHOLY_SCROLL_DISPLAY = new UnholyScrollDisplayConfig(builder);
        CLIENT_SPEC = builder.build();
    }

    /**
     * Stores the loaded ModConfig so save() has something to write; calling it again replaces the
     * previous reference.
     */
    public static void setModConfig(ModConfig config) {
        clientModConfig = config;
    }

    /**
     * Writes current values through the stored ModConfig; before setModConfig runs, the null check
     * turns this into a silent no-op instead of a NullPointerException.
     */
    public static void save() {
        if (clientModConfig != null) {
            clientModConfig.save();
        }
    }
}
