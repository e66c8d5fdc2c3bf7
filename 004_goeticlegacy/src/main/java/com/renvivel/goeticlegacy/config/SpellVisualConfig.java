/*
 * Declares the "spell_visuals" config section, with on/off switches and two count limits.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The fields are static but assigned in the constructor. They stay null until an instance is
 * built, and building another instance replaces them all.
 */
public final class SpellVisualConfig {
    public static ForgeConfigSpec.BooleanValue BLOOM;
    public static ForgeConfigSpec.BooleanValue SPARKS;
    public static ForgeConfigSpec.BooleanValue WARP;
    public static ForgeConfigSpec.IntValue MAX_VISUALS;
    public static ForgeConfigSpec.IntValue MAX_SPARKS;

    public SpellVisualConfig(ForgeConfigSpec.Builder b) {
        b.push("spell_visuals");
        BLOOM = b.define("bloom", true);
        SPARKS = b.define("sparks", true);
        WARP = b.comment("Local background distortion; safely skipped when depth cannot be resolved.")
                .define("localWarp", true);
        // The key in the file is "maxProjectiles" even though the field is MAX_VISUALS. The value
        // is limited to 8 to 256, default 128.
        MAX_VISUALS = b.defineInRange("maxProjectiles", 128, 8, 256);
        // A value of 0 is allowed here, unlike maxProjectiles, which has a lower bound of 8.
        MAX_SPARKS = b.defineInRange("maxSparks", 192, 0, 512);
        b.pop();
    }
}
