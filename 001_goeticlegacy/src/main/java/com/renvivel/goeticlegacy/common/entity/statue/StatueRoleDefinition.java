/*
 * Immutable stats for one statue role. The compact constructor throws NullPointerException for a
 * null role or profile. It throws IllegalArgumentException for NaN or infinite numbers, negative
 * armor, or health, multiplier or range at or below 0.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import java.util.Objects;

public record StatueRoleDefinition(StatueRole role, double maxHealth, double armor,
                                   double damageMultiplier, double attackRange,
                                   StatueWeaponProfile weaponProfile) {
    public StatueRoleDefinition {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(weaponProfile, "weaponProfile");
        if (!Double.isFinite(maxHealth) || maxHealth <= 0.0) {
            throw new IllegalArgumentException("maxHealth must be finite and positive");
        }
        if (!Double.isFinite(armor) || armor < 0.0) {
            throw new IllegalArgumentException("armor must be finite and non-negative");
        }
        if (!Double.isFinite(damageMultiplier) || damageMultiplier <= 0.0) {
            throw new IllegalArgumentException("damageMultiplier must be finite and positive");
        }
        if (!Double.isFinite(attackRange) || attackRange <= 0.0) {
            throw new IllegalArgumentException("attackRange must be finite and positive");
        }
    }

    /**
     * True only for the SHIELD profile.
     */
    public boolean isShieldOnly() {
        return this.weaponProfile == StatueWeaponProfile.SHIELD;
    }
}
