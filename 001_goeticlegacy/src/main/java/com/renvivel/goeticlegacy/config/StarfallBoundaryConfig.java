/*
 * Builds a standalone spec for the finale boundary in its static initializer and turns its values
 * into a StarfallBoundaryRules.Settings on each settings() call. settings() reads the current
 * values, forces each full bound to sit at least one block past its start, rewrites two old
 * default sets to the current defaults, and derives the registration radius from the full radius.
 */
package com.renvivel.goeticlegacy.config;

import com.renvivel.goeticlegacy.common.entity.sage.starfall.StarfallBoundaryRules;

import net.minecraftforge.common.ForgeConfigSpec;

public final class StarfallBoundaryConfig {
    public static final ForgeConfigSpec SPEC;
    public static final ForgeConfigSpec.BooleanValue ENABLED;
    private static final ForgeConfigSpec.DoubleValue RADIUS, FULL_RADIUS, HEIGHT, FULL_HEIGHT;
    private static final ForgeConfigSpec.DoubleValue GRACE, REGISTRATION, ACCELERATION, INWARD, DOWNWARD;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.push("finale_soft_boundary");
        ENABLED = b.comment("Enable finale arena screen feedback and gradual return pressure. Creative and spectator players are excluded.").define("enabled", true);
        RADIUS = b.defineInRange("horizontalStart", 52.0, 8.0, 256.0);
        FULL_RADIUS = b.defineInRange("horizontalFull", 64.0, 9.0, 320.0);
        HEIGHT = b.defineInRange("heightStart", 16.0, 8.0, 128.0);
        FULL_HEIGHT = b.defineInRange("heightFull", 22.0, 9.0, 192.0);
        GRACE = b.comment("Legacy key, ignored: the ellipsoid reacts immediately with no time grace.").defineInRange("graceSeconds", 0.0, 0.0, 10.0);
        REGISTRATION = b.comment("Players observed within this fixed horizontal arena radius join the field.")
            .defineInRange("registrationRadius", 72.0, 16.0, 384.0);
        ACCELERATION = b.defineInRange("accelerationPerTick", 0.025, 0.001, 0.06);
        INWARD = b.defineInRange("maximumInwardSpeed", 0.22, 0.02, 0.50);
        DOWNWARD = b.defineInRange("maximumDownwardSpeed", 0.16, 0.01, 0.25);
        b.pop();
        SPEC = b.build();
    }

    private StarfallBoundaryConfig() {
    }

    public static StarfallBoundaryRules.Settings settings() {
        double radius = RADIUS.get();
        // Keeps the full radius at least one block past the start: horizontalStart 60 with
        // horizontalFull 55 gives a full radius of 61.
        double full = Math.max(radius + 1.0, FULL_RADIUS.get());
        double height = HEIGHT.get(), top = Math.max(height + 1.0, FULL_HEIGHT.get());
        // Two old default sets are migrated to the current defaults; other custom values are kept.
        if (radius == 56.0 && full == 64.0 && height == 28.0 && top == 36.0) {
            // The first old set 56/64/28/36 becomes 52/64/16/22; the full radius is already 64 and
            // stays as it is.
            radius = 52.0; height = 16.0; top = 22.0;
        } else if (radius == 52.0 && full == 64.0 && height == 14.0 && top == 18.0) {
            height = 16.0; top = 22.0;
        }
        // Registration radius is at least full + 8: the defaults give max(72, 72) = 72, while a
        // full radius of 100 lifts it to 108 whatever registrationRadius holds.
        return new StarfallBoundaryRules.Settings(
            radius, full, height, top, 0, Math.max(full + 8.0, REGISTRATION.get()),
            ACCELERATION.get(), INWARD.get(), DOWNWARD.get());
    }
}
