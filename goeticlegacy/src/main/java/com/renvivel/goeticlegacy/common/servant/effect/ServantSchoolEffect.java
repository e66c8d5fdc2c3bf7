/*
 * An additive bonus of one kind, tied to a set of schools and identified by its source.
 */
package com.renvivel.goeticlegacy.common.servant.effect;

import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public record ServantSchoolEffect(
        ResourceLocation source,
        Set<ServantSchool> schools,
        Kind kind,
        double amount
) {
    public enum Kind { DAMAGE, RESISTANCE }

    public ServantSchoolEffect {
        Objects.requireNonNull(source);
        Objects.requireNonNull(kind);
        schools = Set.copyOf(schools);
        // Rejects an empty school set and any amount outside 0 to 255, including NaN and
        // infinities.
        if (schools.isEmpty() || !Double.isFinite(amount) || amount < 0 || amount > 255) {
            throw new IllegalArgumentException("Expected schools and a finite nonnegative bonus <= 255");
        }
    }

    /**
     * True on any overlap; e.g. {FROST, STORM} matches {STORM}, and an empty membership matches
     * nothing.
     */
    public boolean matches(Set<ServantSchool> membership) {
        return schools.stream().anyMatch(membership::contains);
    }
}
