/*
 * Declares the mod's client-side Forge settings as static values, all registered by one static
 * initializer into a single spec. Sections are opened and closed in a fixed push/pop order, and
 * every value's key, default and range are fixed there. The spell-visual settings are added to the
 * same builder just before the spec is built. A loaded ModConfig can be handed in later so that
 * changed values can be written back to disk.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ClientConfig {
    public static final ForgeConfigSpec CLIENT_SPEC;
    public static final SpellVisualConfig SPELL_VISUALS;

    /**
     * Preset index in 0..6, default 3; the defineInRange call below fixes these bounds.
     */
    public static final ForgeConfigSpec.IntValue FOCUS_OVERLAY_PRESET;
    public static final ForgeConfigSpec.BooleanValue HOLY_DOT_ENABLED;
    public static final ForgeConfigSpec.IntValue HOLY_DOT_PRESET;
    public static final ForgeConfigSpec.BooleanValue HOLY_DOT_HEALTH_BORDER_ENABLED;
    public static final ForgeConfigSpec.IntValue PREFAB_VISUAL_QUALITY;
    public static final ForgeConfigSpec.IntValue PREFAB_MAX_GHOST_BLOCKS;
    public static final ForgeConfigSpec.IntValue PREFAB_MAX_ANIMATED_BLOCKS;
    public static final ForgeConfigSpec.BooleanValue PREFAB_DOMAIN_ENABLED;
    public static final ForgeConfigSpec.BooleanValue PREFAB_MUSIC_ENABLED;
    public static final ForgeConfigSpec.BooleanValue LANTERN_NATIVE_DYNAMIC_LIGHT_ENABLED;
    public static final ForgeConfigSpec.BooleanValue MIND_COURT_KEY_TOOLTIPS;
    public static final ForgeConfigSpec.BooleanValue BLUEPRINT_CATEGORY_DIAGNOSTICS;
    public static final ForgeConfigSpec.BooleanValue MIRROR_REFLECTION_DIAGNOSTICS;
    /**
     * The three mirror modes are separate enum settings, so each can be overridden on its own;
     * each defaults to AUTO.
     */
    public static final ForgeConfigSpec.EnumValue<MirrorCompatibilityMode> MIRROR_COMPATIBILITY_MODE;
    public static final ForgeConfigSpec.EnumValue<MirrorSceneCopyMode> MIRROR_SCENE_COPY_MODE;
    public static final ForgeConfigSpec.EnumValue<MirrorPlanarMode> MIRROR_PLANAR_MODE;
    public static final ForgeConfigSpec.BooleanValue VFX_DEBUG_ENABLED;

    public enum MirrorCompatibilityMode {
        AUTO,
        FULL,
        SAFE,
        OFF
    }

    public enum MirrorSceneCopyMode {
        AUTO,
        FRAMEBUFFER_BLIT,
        TEXTURE_COPY,
        DISABLED
    }

    public enum MirrorPlanarMode {
        AUTO,
        FULL,
        DISABLED
    }

    static {
        // All fields are static final, so each must be assigned exactly once in this block before
        // the class finishes loading.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // ─── Client Config ───
        builder.push("client");

        FOCUS_OVERLAY_PRESET = builder
                .comment("Focus overlay HUD 布局预设索引",
                         "0=旧默认(现按左中), 1=右中, 2=左下, 3=左中, 4=中央偏右, 5=快捷栏左, 6=快捷栏右",
                         "缺失 HUD 布局时使用；新默认在左侧中部 [默认: 3]")
                .defineInRange("focusOverlayPreset", 3, 0, 6);

        builder.pop();

        builder.push("holy_dot");

        HOLY_DOT_ENABLED = builder
                .comment("Holy Armor DOT 信息 overlay 总开关",
                         "设为 false 可完全隐藏 DOT 信息面板和护甲条金色边框 [默认: true]")
                .define("holyDotEnabled", true);
        // Range 0..5 with default 0, one value per layout listed in the comment strings.
        HOLY_DOT_PRESET = builder
                .comment("Holy Armor DOT 信息面板布局预设索引",
                         "0=左下, 1=右下, 2=左上, 3=右上, 4=快捷栏左, 5=快捷栏右",
                         "可在游戏中通过 API 切换 [默认: 0]")
                .defineInRange("holyDotPreset", 0, 0, 5);
        HOLY_DOT_HEALTH_BORDER_ENABLED = builder
                .comment("Holy Armor DOT 护甲条金色边框独立开关",
                         "设为 false 仅隐藏护甲条金色边框，不影响 DOT 信息面板 [默认: true]")
                .define("holyDotHealthBorderEnabled", true);

        builder.pop();

        builder.push("prefab_visuals");

        // Only the range 0..3 is enforced here; whether 1, 2 and 3 differ is up to the code that
        // reads the value.
        PREFAB_VISUAL_QUALITY = builder
                .comment("兼容旧版视觉开关：0=关闭，1~3 任意值=完整特效 [默认: 2]")
                .defineInRange("quality", 2, 0, 3);
        // Bounds 0..4096, default 1024; zero is allowed.
        PREFAB_MAX_GHOST_BLOCKS = builder
                .comment("最多缓存/渲染的未建造方块幽灵数 [默认: 1024，范围: 0 ~ 4096]")
                .defineInRange("maxGhostBlocks", 1024, 0, 4096);
        // Bounds 0..2048, default 768.
        PREFAB_MAX_ANIMATED_BLOCKS = builder
                .comment("同时进行的实体化覆盖动画数量上限 [默认: 768，范围: 0 ~ 2048]")
                .defineInRange("maxAnimatedBlocks", 768, 0, 2048);
        // Unlike the other entries, these two toggles have no description comment, so the config
        // file shows only their keys and defaults.
        PREFAB_DOMAIN_ENABLED = builder
                .define("domainEnabled", true);
        PREFAB_MUSIC_ENABLED = builder
                .define("musicEnabled", true);

        builder.pop();

        builder.push("lantern");

        LANTERN_NATIVE_DYNAMIC_LIGHT_ENABLED = builder
                .comment("Enable client-side moving light from held lanterns without a shader pack [default: true]")
                .define("nativeDynamicLightEnabled", true);

        builder.pop();

        builder.push("tooltips");

        // Defaults to false, so the tooltips stay hidden until the player turns them on.
        MIND_COURT_KEY_TOOLTIPS = builder
                .comment("钥匙之书（心灵之庭钥匙）的 tooltips 总开关",
                         "设为 false 时完全不显示该物品的任何 tooltip（默认）",
                         "设为 true 时恢复显示（含 F3+H 高级提示的字体矩阵回归块）",
                         "[默认: false]")
                .define("mindCourtKeyTooltips", false);

        builder.pop();

        builder.push("debug_diagnostics");

        // Unlike the other diagnostics in this section, this one defaults to true.
        VFX_DEBUG_ENABLED = builder
                .comment("Local VFX preview commands, development environment only.")
                .define("vfxDebugEnabled", true);

        BLUEPRINT_CATEGORY_DIAGNOSTICS = builder
                .comment("创造模式「遗响分类筛选」的诊断日志开关",
                         "开启后，每次筛选/重建分类按钮栏都会输出条目数量与槽位状态明细",
                         "仅用于排查蓝图分类显示问题，默认关闭 [默认: false]")
                .define("blueprintCategoryDiagnostics", false);

        MIRROR_REFLECTION_DIAGNOSTICS = builder
                .comment("镜面反射渲染的诊断日志开关",
                         "开启后输出镜面请求/清除/表面扫描/捕获状态等明细",
                         "仅用于排查镜面(如幽匿脉络镜像)渲染问题，默认关闭 [默认: false]")
                .define("mirrorReflectionDiagnostics", false);
        // Stored as enum names, and AUTO is the default for all three mirror settings.
        MIRROR_COMPATIBILITY_MODE = builder
                .comment("Mirror compatibility: AUTO uses backend policy; SAFE disables planar reflection; FULL enables legacy capture; OFF disables both")
                .defineEnum("mirrorCompatibilityMode", MirrorCompatibilityMode.AUTO);
        MIRROR_SCENE_COPY_MODE = builder
                .comment("Independent scene copy override. TEXTURE_COPY is experimental and only for manual backend testing")
                .defineEnum("mirrorSceneCopyMode", MirrorSceneCopyMode.AUTO);
        MIRROR_PLANAR_MODE = builder
                .comment("Independent planar reflection override. FULL may hang unverified mobile drivers")
                .defineEnum("mirrorPlanarMode", MirrorPlanarMode.AUTO);

        builder.pop();

        // ─── Spell Visual Config ───
        SPELL_VISUALS = new SpellVisualConfig(builder);

        // SpellVisualConfig gets the same builder after every section above is popped, so its
        // entries become part of CLIENT_SPEC; build must come last so that all of them are
        // included.
        CLIENT_SPEC = builder.build();
    }

    /**
     * Stays null until setModConfig is called, and save does nothing until then.
     */
    private static ModConfig clientModConfig;

    public static void setModConfig(ModConfig config) {
        clientModConfig = config;
    }

    /**
     * Writes the current values through the held ModConfig; calling it before setModConfig
     * silently does nothing.
     */
    public static void save() {
        if (clientModConfig != null) {
            clientModConfig.save();
        }
    }
}
