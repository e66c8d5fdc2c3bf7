/*
 * Totals the effects that match a kind and a school membership, then clamps the total.
 */
package com.renvivel.goeticlegacy.common.servant.effect;

import java.util.Collection;
import java.util.Set;

public final class ServantSchoolEffectMath {
    private ServantSchoolEffectMath() {
    }

    public static double sum(
            Collection<ServantSchoolEffect> effects,
            Set<ServantSchool> membership,
            ServantSchoolEffect.Kind kind
    ) {
        double result = 0;
        for (ServantSchoolEffect effect : effects) {
            if (effect.kind() == kind && effect.matches(membership)) {
                result += effect.amount();
            }
        }
        return result;
    }

    public static double damage(Collection<ServantSchoolEffect> effects, Set<ServantSchool> membership) {
        // With no matching effects this is 1. DAMAGE bonuses of 0.5 and 0.25 give 1.75, and the
        // result never exceeds 255.
        return Math.min(255, 1 + sum(effects, membership, ServantSchoolEffect.Kind.DAMAGE));
    }

    public static double resistance(Collection<ServantSchoolEffect> effects, Set<ServantSchool> membership) {
        // Resistance has no offset of 1; bonuses of 0.6 and 0.7 sum to 1.3 and are clamped to 1.
        return Math.min(1, sum(effects, membership, ServantSchoolEffect.Kind.RESISTANCE));
    }
}
