/*
 * Adds each distinct school's deviation from 1 to a base of 1, then clamps the sum to 0 to 255;
 * values 1.5 and 0.8 give 1 + 0.5 − 0.2 = 1.3. Invalid values count as a neutral 1.
 */
package com.renvivel.goeticlegacy.common.spell.damage;

import java.util.Collection;
import java.util.HashSet;
import java.util.function.ToDoubleFunction;

/**
 * Order-independent, canonically deduplicated additive combination.
 */
public final class SpellSchoolMath {
    private SpellSchoolMath() {
    }

    public static double combine(Collection<String> schools, ToDoubleFunction<String> values) {
        double multiplier = 1.0;
        for (String school : new HashSet<>(schools)) {
            multiplier += neutralIfInvalid(values.applyAsDouble(school)) - 1.0;
        }
        return Math.max(0, Math.min(255, multiplier));
    }

    static double neutralIfInvalid(double value) {
        return Double.isFinite(value) && value >= 0 && value <= 255 ? value : 1.0;
    }
}
