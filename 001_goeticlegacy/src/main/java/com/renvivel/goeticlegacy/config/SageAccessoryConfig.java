/*
 * Declares five numeric accessory options in a "sageAccessory" section of a builder the caller
 * passes in, and reads them back through accessors. Each accessor goes through value(), which
 * returns the stored value once the common spec is loaded and the declared default before that, so
 * early callers still get a number.
 */
package com.renvivel.goeticlegacy.config;

import com.renvivel.goeticlegacy.Config;

import net.minecraftforge.common.ForgeConfigSpec;

/** 圣装共用数字集中于此。 */
public final class SageAccessoryConfig {
    private final ForgeConfigSpec.DoubleValue magic;
    private final ForgeConfigSpec.DoubleValue cooldown;
    private final ForgeConfigSpec.DoubleValue reduction;
    private final ForgeConfigSpec.DoubleValue aoe;
    private final ForgeConfigSpec.DoubleValue buffShare;

    /**
     * Must run before the builder is built; push and pop bracket the keys so they land under
     * sageAccessory rather than at the top level.
     */
    public SageAccessoryConfig(ForgeConfigSpec.Builder b) {
        b.push("sageAccessory");
        magic = b.defineInRange("magicDamageBonus", 0.25, 0.0, 4.0);
        cooldown = b.comment("MULTIPLY_TOTAL bonus to the final cooldown divisor; 20% speed gives 16.7% shorter cooldowns before tick rounding and bounds.")
                .defineInRange("cooldownSpeedBonus", 0.20, 0.0, 3.0);
        reduction = b.defineInRange("servantDamageReduction", 0.15, 0.0, 1.0);
        aoe = b.comment("Share of the existing inferred AOE reduction, not flat AOE damage reduction.").defineInRange("servantAoeResistance", 0.15, 0.0, 1.0);
        buffShare = b.comment("Extra defense share and saturating reference-level magic gain for crystallization/arcanization.").defineInRange("buffCurveShare", 0.25, 0.0, 4.0);
        b.pop();
    }

    // Falls back to the default until the common config has been loaded.
    private static double value(ForgeConfigSpec.DoubleValue value) { return Config.COMMON_SPEC.isLoaded() ? value.get() : value.getDefault(); }
    /**
     * Before the common spec loads this returns the default 0.25; afterwards it returns any value
     * in 0.0 to 4.0.
     */
    public double magic() { return value(magic); }
    public double cooldown() { return value(cooldown); }
    public double servantReduction() { return value(reduction); }
    public double servantAoe() { return value(aoe); }
    public double buffShare() { return value(buffShare); }
}
