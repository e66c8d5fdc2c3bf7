/*
 * Holds the tunable inputs of the Geomancy status curve and hands them out as a
 * GeomancyStatusMath.Curve. The constructor registers every value under geomancyStatusCurve in a
 * builder the caller supplies. Readers then go through value(), which returns the live setting
 * once Config.COMMON_SPEC is loaded and the declared default before that. As a result, curve() and
 * servantArcaneGainMultiplier() can be called at any time.
 */
package com.renvivel.goeticlegacy.config;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusMath;

import net.minecraftforge.common.ForgeConfigSpec;

/** Settings for the shared Geomancy status curve. */
public final class GeomancyStatusConfig {
    private final ForgeConfigSpec.DoubleValue decay;
    private final ForgeConfigSpec.DoubleValue reference;
    private final ForgeConfigSpec.DoubleValue skin;
    private final ForgeConfigSpec.DoubleValue crystal;
    private final ForgeConfigSpec.DoubleValue crystalMagic;
    private final ForgeConfigSpec.DoubleValue arcane;
    private final ForgeConfigSpec.DoubleValue arcaneMagic;
    private final ForgeConfigSpec.DoubleValue servantArcaneGain;

    public GeomancyStatusConfig(ForgeConfigSpec.Builder builder) {
        builder.push("geomancyStatusCurve");
        // The lower bound of 0.01 keeps decay above zero.
        decay = builder.defineInRange("decay", 2.0D, 0.01D, 100.0D);
        reference = builder.defineInRange("referenceLevel", 5.0D, 1.0D, 256.0D);
        skin = builder.defineInRange("skinDefenseAtReference", 10.0D, 0.0D, 1024.0D);
        crystal = builder.defineInRange("crystalDefenseAtReference", 7.5D, 0.0D, 1024.0D);
        crystalMagic = builder.comment(
                "Magic gain at referenceLevel; linear through level 10, then diminishing gains.")
                .defineInRange("crystalMagicAtReference", 0.75D, 0.0D, 100.0D);
        arcane = builder.defineInRange("arcaneDefenseAtReference", 0.5D, 0.0D, 100.0D);
        arcaneMagic = builder.comment(
                        "Magic gain at referenceLevel; defense keeps its separate saturating curve.")
                .defineInRange("arcaneMagicAtReference", 1.5D, 0.0D, 100.0D);
        servantArcaneGain = builder.comment(
                        "Trial balance: scale only the extra attack gain of arcanized servants. Players and Sage are unaffected.")
                .defineInRange("servantArcaneGainMultiplier", 0.5D, 0.0D, 1.0D);
        builder.pop();
    }

    /**
     * This checks COMMON_SPEC rather than a spec of its own, so these values switch to file
     * settings only when that common spec is loaded.
     */
    private static double value(ForgeConfigSpec.DoubleValue value) {
        return Config.COMMON_SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public double servantArcaneGainMultiplier() { return value(servantArcaneGain); }

    /**
     * Builds a new Curve on each call from the current values, in the order decay, reference,
     * skin, crystal, crystalMagic, arcane, arcaneMagic. servantArcaneGain is not part of the curve
     * and is read only through its own getter.
     */
    public GeomancyStatusMath.Curve curve() {
        return new GeomancyStatusMath.Curve(
                value(decay), value(reference), value(skin), value(crystal),
                value(crystalMagic), value(arcane), value(arcaneMagic));
    }
}
