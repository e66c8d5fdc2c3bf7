/*
 * Declares the spell visual options in a "spell_visuals" section and publishes each handle through
 * a public static field, so other code reads them straight from the class.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class SpellVisualConfig {
    public static ForgeConfigSpec.BooleanValue BLOOM, SPARKS, WARP, GEOMANCY_SCREEN_DETAIL;
    public static ForgeConfigSpec.IntValue MAX_VISUALS, MAX_SPARKS, STARFALL_IMPACT_SHAKE,
        STARFALL_BOUNDARY_INTENSITY;

    /**
     * The static fields stay null until this constructor runs, and a second construction would
     * overwrite them with the newer builder's handles.
     */
    public SpellVisualConfig(ForgeConfigSpec.Builder b) {
        b.push("spell_visuals");
        BLOOM = b.define("bloom", true);
        GEOMANCY_SCREEN_DETAIL = b.comment("Animated portal detail for local geomancy buffs and boundary screen pressure; false keeps flat edge coverage.")
            .define("geomancyScreenDetail", true);
        SPARKS = b.define("sparks", true);
        WARP = b.comment("Local background distortion; safely skipped when depth cannot be resolved.").define("localWarp", true);
        STARFALL_IMPACT_SHAKE = b.comment("Starfall landing camera impulse strength in percent. 0 disables it; also scaled by vanilla Screen Effects.")
            .defineInRange("starfallImpactShake", 100, 0, 100);
        STARFALL_BOUNDARY_INTENSITY = b.comment("Boundary screen pressure percent; 0 disables the filter without changing server traction.")
            .defineInRange("starfallBoundaryIntensity", 100, 0, 100);
        // The stored key is maxProjectiles although the field is MAX_VISUALS; the range keeps at
        // least 8, while maxSparks may go down to 0.
        MAX_VISUALS = b.defineInRange("maxProjectiles", 128, 8, 256);
        MAX_SPARKS = b.defineInRange("maxSparks", 192, 0, 512);
        b.pop();
    }
}
