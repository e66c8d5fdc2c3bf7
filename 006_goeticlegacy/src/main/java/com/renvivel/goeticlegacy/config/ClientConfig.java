/*
 * Builds one Forge client config spec in a static initializer, placing each value in a named
 * section (client, holy_dot, prefab_visuals, tooltips, debug_diagnostics) with paired push and pop
 * calls. Each public value handle is assigned once while the spec is built and is read later
 * through that handle. setModConfig stores the loaded ModConfig, which save() needs in order to
 * write changes made in code back to the file. Until setModConfig has been called, save() does
 * nothing.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

/**
 * 客户端配置文件
 * 存储用户偏好设置，如 GUI 位置预设、特效开关等
 */
public class ClientConfig {

    /**
     * Assigned only after every value below has been defined on the builder, so the finished spec
     * covers all of them.
     */
    public static final ForgeConfigSpec CLIENT_SPEC;

    /**
     * Allowed range is 0 to 6, which matches the seven layouts listed in its comment text.
     */
    public static final ForgeConfigSpec.IntValue FOCUS_OVERLAY_PRESET;
    public static final ForgeConfigSpec.BooleanValue HOLY_DOT_ENABLED;
    /**
     * Range 0 to 5 covers six layouts, one fewer than FOCUS_OVERLAY_PRESET.
     */
    public static final ForgeConfigSpec.IntValue HOLY_DOT_PRESET;
    public static final ForgeConfigSpec.BooleanValue HOLY_DOT_HEALTH_BORDER_ENABLED;

    public static final ForgeConfigSpec.IntValue PREFAB_VISUAL_QUALITY;
    public static final ForgeConfigSpec.IntValue PREFAB_MAX_GHOST_BLOCKS;
    public static final ForgeConfigSpec.IntValue PREFAB_MAX_ANIMATED_BLOCKS;
    public static final ForgeConfigSpec.BooleanValue PREFAB_DOMAIN_ENABLED;
    public static final ForgeConfigSpec.BooleanValue PREFAB_MUSIC_ENABLED;
    public static final ForgeConfigSpec.BooleanValue PREFAB_LEGACY_KEY_FLOW_ENABLED;

    /** 钥匙之书（心灵之庭钥匙）：是否显示 tooltips，默认 false（全部不显示，含 F3+H 高级提示） */
    public static final ForgeConfigSpec.BooleanValue MIND_COURT_KEY_TOOLTIPS;

    /** 创造模式遗响分类筛选诊断日志开关，排查蓝图分类显示问题时开启 */
    public static final ForgeConfigSpec.BooleanValue BLUEPRINT_CATEGORY_DIAGNOSTICS;

    /** 镜面反射渲染诊断日志开关，排查镜面渲染时开启 */
    public static final ForgeConfigSpec.BooleanValue MIRROR_REFLECTION_DIAGNOSTICS;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Every push opens a section and needs a matching pop before the next section, or the keys
        // that follow would be nested under it.
        builder.push("client");
        FOCUS_OVERLAY_PRESET = builder
                .comment(
                        "Focus overlay HUD 布局预设索引",
                        "0=右下, 1=右中, 2=左下, 3=左中, 4=中央偏右, 5=快捷栏左, 6=快捷栏右",
                        "可在 GUI 界面中切换，修改会自动保存到本文件 [默认: 0]"
                )
                .defineInRange("focusOverlayPreset", 0, 0, 6);
        builder.pop();

        builder.push("holy_dot");
        HOLY_DOT_ENABLED = builder
                .comment(
                        "Holy Armor DOT 信息 overlay 总开关",
                        "设为 false 可完全隐藏 DOT 信息面板和护甲条金色边框 [默认: true]"
                )
                .define("holyDotEnabled", true);
        HOLY_DOT_PRESET = builder
                .comment(
                        "Holy Armor DOT 信息面板布局预设索引",
                        "0=左下, 1=右下, 2=左上, 3=右上, 4=快捷栏左, 5=快捷栏右",
                        "可在游戏中通过 API 切换 [默认: 0]"
                )
                .defineInRange("holyDotPreset", 0, 0, 5);
        HOLY_DOT_HEALTH_BORDER_ENABLED = builder
                .comment(
                        "Holy Armor DOT 护甲条金色边框独立开关",
                        "设为 false 仅隐藏护甲条金色边框，不影响 DOT 信息面板 [默认: true]"
                )
                .define("holyDotHealthBorderEnabled", true);
        builder.pop();

        builder.push("prefab_visuals");
        // Per its comment text, 0 turns the effects off and 1, 2 and 3 all give full effects, so
        // the default of 2 acts the same as 1 or 3.
        PREFAB_VISUAL_QUALITY = builder
                .comment(
                        "兼容旧版视觉开关：0=关闭，1~3 任意值=完整特效 [默认: 2]"
                )
                .defineInRange("quality", 2, 0, 3);
        // A value of 0 is allowed here, and so is 0 in maxAnimatedBlocks below; the upper bounds
        // are 4096 and 2048.
        PREFAB_MAX_GHOST_BLOCKS = builder
                .comment("最多缓存/渲染的未建造方块幽灵数 [默认: 1024，范围: 0 ~ 4096]")
                .defineInRange("maxGhostBlocks", 1024, 0, 4096);
        PREFAB_MAX_ANIMATED_BLOCKS = builder
                .comment("同时进行的实体化覆盖动画数量上限 [默认: 768，范围: 0 ~ 2048]")
                .defineInRange("maxAnimatedBlocks", 768, 0, 2048);
        // domainEnabled and musicEnabled carry no comment text, so the config file shows no
        // description for them.
        PREFAB_DOMAIN_ENABLED = builder
                .define("domainEnabled", true);
        PREFAB_MUSIC_ENABLED = builder
                .define("musicEnabled", true);
        PREFAB_LEGACY_KEY_FLOW_ENABLED = builder
                .comment("迁移期间保留旧的 Z/X/C 预制法杖快捷键 [默认: true]")
                .define("legacyKeyFlowEnabled", true);
        builder.pop();

        // ── Tooltips 配置 ──
        builder.push("tooltips");

        // Defaults to false, so this item's tooltips, including the advanced F3+H lines, stay
        // hidden unless a user turns them on.
        MIND_COURT_KEY_TOOLTIPS = builder
                .comment(
                        "钥匙之书（心灵之庭钥匙）的 tooltips 总开关",
                        "设为 false 时完全不显示该物品的任何 tooltip（默认）",
                        "设为 true 时恢复显示（含 F3+H 高级提示的字体矩阵回归块）",
                        "[默认: false]"
                )
                .define("mindCourtKeyTooltips", false);

        builder.pop();

        // ── 调试诊断配置 ──
        builder.push("debug_diagnostics");

        BLUEPRINT_CATEGORY_DIAGNOSTICS = builder
                .comment(
                        "创造模式「遗响分类筛选」的诊断日志开关",
                        "开启后，每次筛选/重建分类按钮栏都会输出条目数量与槽位状态明细",
                        "仅用于排查蓝图分类显示问题，默认关闭 [默认: false]"
                )
                .define("blueprintCategoryDiagnostics", false);

        // Defaults to false like the blueprint diagnostics switch above, so neither log is written
        // unless a user enables it.
        MIRROR_REFLECTION_DIAGNOSTICS = builder
                .comment(
                        "镜面反射渲染的诊断日志开关",
                        "开启后输出镜面请求/清除/表面扫描/捕获状态等明细",
                        "仅用于排查镜面(如幽匿脉络镜像)渲染问题，默认关闭 [默认: false]"
                )
                .define("mirrorReflectionDiagnostics", false);

        builder.pop();

        // Called after the last pop, so that every push has been closed when the spec is built.
        CLIENT_SPEC = builder.build();
    }

    /**
     * 配置引用，用于程序化保存
     */
    private static ModConfig clientModConfig;

    /**
     * 设置客户端配置引用
     */
    public static void setModConfig(ModConfig config) {
        clientModConfig = config;
    }

    /**
     * 将配置保存到文件
     */
    public static void save() {
        // The null check makes a save attempted before setModConfig has run a silent no-op instead
        // of a NullPointerException.
        if (clientModConfig != null) {
            clientModConfig.save();
        }
    }
}
