/*
 * Defines the geomancy status-effect strengths under spells.geomancy.status_effects and turns them
 * into a GeomancyStatusMath.Curve on request. The value holders stay private and are read through
 * Config.read on each accessor call, so callers get plain numbers rather than the holders.
 */
package com.renvivel.goeticlegacy.config;

import com.renvivel.goeticlegacy.Config;
import com.renvivel.goeticlegacy.common.spell.geomancy.GeomancyStatusMath;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;

public final class GeomancyStatusConfig {
    /**
     * Skin and crystal are flat armor and toughness additions, and arcane is a defense gain
     * fraction. The two magic fields are damage-bonus fractions. Each one describes the reference
     * level named in the keys.
     */
    private final DoubleValue skin, crystal, crystalMagic, arcane, arcaneMagic, servantArcaneGain;

    public GeomancyStatusConfig(ForgeConfigSpec.Builder b) {
        b.comment("--- Geomancy status effects ---", "--- 大地状态效果 ---").push("spells.geomancy.status_effects");
        skin = b.comment("Amethyst Skin armor and armor-toughness addition at level 5.", "5级紫晶之皮的护甲与护甲韧性加值。").defineInRange("skinDefenseAtReference", 10.0, 0.0, 1024.0);
        crystal = b.comment("Crystallization armor and armor-toughness addition at level 5.", "5级晶化的护甲与护甲韧性加值。").defineInRange("crystalDefenseAtReference", 7.5, 0.0, 1024.0);
        crystalMagic = b.comment("Crystallization magic-damage bonus at level 5, as a fraction.", "5级晶化的魔法伤害加成比例。").defineInRange("crystalMagicAtReference", 0.75, 0.0, 100.0);
        arcane = b.comment("Arcanization armor and armor-toughness gain fraction at level 5.", "5级奥术化的护甲与护甲韧性增益比例。").defineInRange("arcaneDefenseAtReference", 0.5, 0.0, 100.0);
        arcaneMagic = b.comment("Arcanization magic-damage bonus at level 5, as a fraction.", "5级奥术化的魔法伤害加成比例。").defineInRange("arcaneMagicAtReference", 1.5, 0.0, 100.0);
        servantArcaneGain = b.comment("Scale the extra attack gain of arcanized servants; players and Sage are unaffected.", "缩放奥术化仆从的额外攻击增益，不影响玩家和大贤者。").defineInRange("servantArcaneGainMultiplier", 0.5, 0.0, 1.0);
        // Three pops undo the three-segment path pushed at the start.
        b.pop(3);
    }

    private static double value(DoubleValue value) { return Config.read(value); }
    public double servantArcaneGainMultiplier() { return value(servantArcaneGain); }
    /**
     * Only decay and referenceLevel come from the PROPOSAL curve, and the five strength values are
     * replaced by the configured ones. A new Curve is built and every value is read again on each
     * call.
     */
    public GeomancyStatusMath.Curve curve() { return new GeomancyStatusMath.Curve(GeomancyStatusMath.Curve.PROPOSAL.decay(), GeomancyStatusMath.Curve.PROPOSAL.referenceLevel(), value(skin), value(crystal), value(crystalMagic), value(arcane), value(arcaneMagic)); }
}
