/*
 * Declares the "volcano" config section: one player count limit, several numeric values and two
 * ranges, each kept inside its bounds by defineInRange.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * As in the other config classes, the static handles are set by the constructor. They are null
 * before it runs and are replaced if it runs again.
 */
public final class VolcanoConfig {
    public static ForgeConfigSpec.IntValue PLAYER_LIMIT;
    public static ForgeConfigSpec.DoubleValue HEALTH;
    public static ForgeConfigSpec.DoubleValue ARMOR;
    public static ForgeConfigSpec.DoubleValue BASE_DAMAGE;
    public static ForgeConfigSpec.DoubleValue CHILD_DAMAGE;
    public static ForgeConfigSpec.DoubleValue CHILD_RADIUS;
    public static ForgeConfigSpec.DoubleValue DEFENSE_DAMAGE;
    public static ForgeConfigSpec.IntValue TARGET_RANGE;
    public static ForgeConfigSpec.IntValue RETARGET_RANGE;

    public VolcanoConfig(ForgeConfigSpec.Builder builder) {
        builder.push("volcano");
        // The player limit runs from 1 to 128 and defaults to 2.
        PLAYER_LIMIT = builder.defineInRange("playerLimit", 2, 1, 128);
        HEALTH = builder.defineInRange("health", 100.0D, 1.0D, 100000.0D);
        ARMOR = builder.defineInRange("armor", 6.0D, 0.0D, 30.0D);
        BASE_DAMAGE = builder.defineInRange("baseDamage", 6.0D, 0.0D, 100000.0D);
        CHILD_DAMAGE = builder.defineInRange("childDamage", 0.45D, 0.0D, 100.0D);
        CHILD_RADIUS = builder.defineInRange("childRadius", 0.95D, 0.0D, 8.0D);
        DEFENSE_DAMAGE = builder.defineInRange("defenseDamage", 0.75D, 0.0D, 100.0D);
        // Both ranges are limited to 1 to 64. They default to 32 for targetRange and 24 for
        // retargetRange.
        TARGET_RANGE = builder.defineInRange("targetRange", 32, 1, 64);
        RETARGET_RANGE = builder.defineInRange("retargetRange", 24, 1, 64);
        // Closing the section keeps later keys on this builder out of "volcano".
        builder.pop();
    }
}
