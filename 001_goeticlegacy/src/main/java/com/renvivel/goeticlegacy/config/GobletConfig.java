/*
 * Defines the Dionysus goblet's numeric limits in a dionysus_goblet section of a builder the
 * caller passes in. The constructor pushes and pops that section, so it can run in the middle of
 * building a larger spec.
 */
package com.renvivel.goeticlegacy.config;

import net.minecraftforge.common.ForgeConfigSpec;

/** Config values for the Dionysus goblet. */
public final class GobletConfig {
    public final ForgeConfigSpec.IntValue maxEffectLevel;
    public final ForgeConfigSpec.IntValue drunkennessTicks;
    public final ForgeConfigSpec.IntValue maxDrunkennessLevel;
    public final ForgeConfigSpec.DoubleValue drunkennessChanceBonus;
    public final ForgeConfigSpec.DoubleValue vulnerabilityPerLevel;

    public GobletConfig(ForgeConfigSpec.Builder builder) {
        builder.push("dionysus_goblet");

        maxEffectLevel = builder.comment("Maximum level the goblet can grant; existing stronger effects are preserved.")
                .defineInRange("maxEffectLevel", 4, 1, 16);
        drunkennessTicks = builder.comment("Minimum remaining drunkenness duration after a successful proc, in ticks.")
                .defineInRange("drunkennessTicks", 20 * 60, 1, 72_000);
        maxDrunkennessLevel = builder.comment(
                        "Each successful drinking proc adds one level, up to this cap. Stronger existing effects are preserved.")
                .defineInRange("maxDrunkennessLevel", 8, 1, 128);
        // By the formula in its comment, an equipment score of 4 gives abs(2 / 4) + 0.25 = 0.75. A
        // score of 2 gives only the bonus, 0.25.
        drunkennessChanceBonus = builder.comment(
                        "Added to abs((equipmentScore - 2) / 4); final probability is clamped to 0..1.")
                .defineInRange("drunkennessChanceBonus", 0.25D, 0.0D, 1.0D);
        vulnerabilityPerLevel = builder.comment("Additional fraction of damage taken per level of drunkenness.")
                .defineInRange("vulnerabilityPerLevel", 0.2D, 0.0D, 10.0D);
        builder.pop();
    }
}
