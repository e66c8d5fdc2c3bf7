/*
 * Defines the sageAccessory config section: five fractional bonuses for the Sage Laurel and Sage
 * Robe, each exposed through an accessor. The spec handles are private, so callers receive plain
 * doubles. Every accessor goes through Config.read rather than calling get() directly. The
 * constructor must run while the builder is open, with its push and pop bracketing all five
 * definitions.
 */
package com.renvivel.goeticlegacy.config;

import com.renvivel.goeticlegacy.Config;

import net.minecraftforge.common.ForgeConfigSpec;

public final class SageAccessoryConfig {
    private final ForgeConfigSpec.DoubleValue magic;
    private final ForgeConfigSpec.DoubleValue cooldown;
    private final ForgeConfigSpec.DoubleValue reduction;
    private final ForgeConfigSpec.DoubleValue aoe;
    private final ForgeConfigSpec.DoubleValue buffShare;

    public SageAccessoryConfig(ForgeConfigSpec.Builder b) {
        b.push("sageAccessory");
        magic = b.comment("Sage Laurel magic-damage bonus, as a fraction.",
                        "贤者桂冠的魔法伤害加成比例。")
                .defineInRange("magicDamageBonus", 0.25, 0D, 4D);
        cooldown = b.comment("Sage Laurel Focus cooldown-speed bonus.",
                        "贤者桂冠的聚晶冷却速率加成。")
                .defineInRange("cooldownSpeedBonus", 0.20, 0D, 3D);
        reduction = b.comment("Sage Robe servant damage-reduction fraction.",
                        "贤者长袍提供的仆从减伤比例。")
                .defineInRange("servantDamageReduction", 0.15, 0D, 1D);
        aoe = b.comment("Sage Robe share of inferred servant area-damage reduction.",
                        "贤者长袍对仆从范围伤害推断减免的分摊比例。")
                .defineInRange("servantAoeResistance", 0.15, 0D, 1D);
        buffShare = b.comment("Sage Laurel defense and magic-damage bonus coefficient for Amethyst Skin, "
                        + "Crystallization and Arcanization.",
                        "贤者桂冠对紫晶之皮、晶化和奥术化的防御与魔法伤害增益系数。")
                .defineInRange("buffCurveShare", 0.25, 0D, 4D);
        b.pop();
    }

    /**
     * Single path for all five accessors, so any load-state handling inside Config.read applies to
     * every value in the same way.
     */
    private static double value(ForgeConfigSpec.DoubleValue value) {
        return Config.read(value);
    }

    public double magic() {
        return value(magic);
    }

    public double cooldown() {
        return value(cooldown);
    }

    public double servantReduction() {
        return value(reduction);
    }

    public double servantAoe() {
        return value(aoe);
    }

    public double buffShare() {
        return value(buffShare);
    }
}
