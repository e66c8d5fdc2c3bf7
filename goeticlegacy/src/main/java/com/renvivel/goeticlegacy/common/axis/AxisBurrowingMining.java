package com.renvivel.goeticlegacy.common.axis;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.enchantment.Enchantments;

// The pure mining-speed math shared by every axis Burrowing mode: the progress
// model (toolSpeed / hardness with a potency-scaled tool, Haste and Mining
// Fatigue), the tier gate, and the sneak-scaled per-block duration.
public final class AxisBurrowingMining {
    private static final int SNEAK_SPEED_MULTIPLIER = 3;

    private AxisBurrowingMining() {
    }

    // Mining level: 1 + potency.
    public static int miningLevel(int potency) {
        return 1 + potency;
    }

    // The toolSpeed: the initial speed plus a potency bonus of (p*p + 1),
    // times the Haste multiplier, times the Mining Fatigue factor.
    public static float toolSpeed(int potency, int initialSpeed, float digSpeedMultiplier, float fatigueFactor) {
        float toolSpeed = initialSpeed;
        if (potency > 0) {
            // Potency 0 adds nothing and potency 2 adds 5. Example: initial 4, potency 2 and Haste
            // multiplier 1.2 give 10.8.
            toolSpeed += (float) (potency * potency + 1);
        }
        toolSpeed *= digSpeedMultiplier;
        toolSpeed *= fatigueFactor;
        return toolSpeed;
    }

    // The hardness formula against the effective tool speed.
    public static float hardness(double destroySpeed, float toolSpeed) {
        if (toolSpeed <= 0) {
            // A non-positive speed returns the largest float, so the progress count cannot reach
            // it.
            return Float.MAX_VALUE;
        }
        // Example: destroy speed 1.5 at tool speed 9 gives 5 ticks.
        return (float) (destroySpeed * 30L / toolSpeed);
    }

    public static float fatigueFactor(int amplifier) {
        return switch (amplifier) {
            case 0 -> 0.3f;
            case 1 -> 0.09f;
            case 2 -> 0.0027f;
            // Amplifier 3 and above, and any negative amplifier, fall to the smallest factor.
            default -> 0.00081f;
        };
    }

    // Sneak mode divides the per-block duration by SNEAK_SPEED_MULTIPLIER,
    // never below one tick.
    public static float sneakThreshold(float hardness) {
        // Example: hardness 10 gives 3.33, so the block breaks on the fourth tick.
        return Math.max(1, hardness / SNEAK_SPEED_MULTIPLIER);
    }

    public static Tier tierFor(int miningLevel) {
        return miningLevel < 3 ? Tiers.IRON : miningLevel == 3 ? Tiers.DIAMOND : Tiers.NETHERITE;
    }

    // Silk Touch takes precedence over Fortune.
    public static ItemStack tempTool(int miningLevel, int silkTouch, int fortune) {
        // The item follows the same level split as tierFor. A fresh stack is made on each call, so
        // enchantments never pile up.
        ItemStack tool = miningLevel == 3 ? new ItemStack(Items.f_42390_)
                : (miningLevel > 3 ? new ItemStack(Items.f_42395_) : new ItemStack(Items.f_42385_));
        if (silkTouch > 0) {
            tool.m_41663_(Enchantments.f_44985_, silkTouch);
        } else if (fortune > 0) {
            tool.m_41663_(Enchantments.f_44987_, fortune);
        }
        return tool;
    }
}
