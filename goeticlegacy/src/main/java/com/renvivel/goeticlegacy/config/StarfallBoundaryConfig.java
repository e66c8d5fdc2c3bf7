/*
 * Declares the finale boundary's four distance options, with bilingual comments, in a section of a
 * builder passed in, and stores the handles in static fields. settings() reads them through
 * Config.read, keeps each full bound at least one block past its start, replaces either known old
 * default set with the current defaults, and fills the remaining Settings values from fixed
 * numbers rather than config keys.
 */
package com.renvivel.goeticlegacy.config;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallBoundaryRules;

import java.util.function.Supplier;

import net.minecraftforge.common.ForgeConfigSpec;

/// Settings for the Sage finale soft boundary.
public final class StarfallBoundaryConfig {
    public static ForgeConfigSpec.BooleanValue ENABLED;
    private static ForgeConfigSpec.DoubleValue RADIUS, FULL_RADIUS, HEIGHT, FULL_HEIGHT;

    /**
     * The static fields are null until this constructor runs, so a settings() call made before it
     * would pass null to Config.read.
     */
    public StarfallBoundaryConfig(ForgeConfigSpec.Builder builder) {
        builder.comment("--- Sage finale repulsion soft boundary ---", "--- 大贤者尾杀的排斥软结界 ---").push("finale_soft_boundary");
        ENABLED = builder.comment("Enable finale arena screen feedback and gradual return pressure. Creative and spectator players are excluded.", "启用终幕场地屏幕反馈及渐进回场牵引；不影响创造和旁观玩家。")
                .define("enabled", true);
        RADIUS = builder.comment("Horizontal radius where return pressure begins, in blocks.", "开始施加回场压力的水平半径，单位格。")
                .defineInRange("horizontalStart", 52.0, 8.0, 256.0);
        FULL_RADIUS = builder.comment("Horizontal radius for full return pressure, at least 1 block above the start.", "回场压力达到全强度的水平半径，至少比起始值大1格。")
                .defineInRange("horizontalFull", 64.0, 9.0, 320.0);
        HEIGHT = builder.comment("Height above the arena where downward pressure begins, in blocks.", "开始施加下压的场地相对高度，单位格。")
                .defineInRange("heightStart", 16.0, 8.0, 128.0);
        FULL_HEIGHT = builder.comment("Height above the arena for full downward pressure, at least 1 block above the start.", "下压达到全强度的场地相对高度，至少比起始值大1格。")
                .defineInRange("heightFull", 22.0, 9.0, 192.0);
        builder.pop();
    }

    public static StarfallBoundaryRules.Settings settings() {
        double slashRadius = Config.read(RADIUS);
        double slashFullRadius = Math.max(slashRadius + 1, Config.read(FULL_RADIUS));
        double height = Config.read(HEIGHT);
        double fullHeight = Math.max(height + 1, Config.read(FULL_HEIGHT));
        // Known earlier default value sets are replaced as one group with the current defaults.
        if ((slashRadius == 56.0 && slashFullRadius == 64.0 && height == 28.0 && fullHeight == 36.0)
                || (slashRadius == 52.0 && slashFullRadius == 64.0 && height == 14.0 && fullHeight == 18.0)) {
            slashRadius = 52.0; height = 16.0; fullHeight = 22.0;
        }
        // Registration is always full + 8, so the default 64 gives 72; the last three values are
        // the fixed literals 0.025, 0.22 and 0.16.
        return new StarfallBoundaryRules.Settings(slashRadius, slashFullRadius, height, fullHeight, 0, slashFullRadius + 8, 0.025, 0.22, 0.16);
    }
}
