/*
 * Immutable stat set for one statue role, checked when it is built, so every instance has finite
 * positive health, damage and range and finite non-negative armor.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import java.util.Objects;

public record StatueRoleDefinition(
        StatueRole role,
        double maxHealth,
        double armor,
        double baseAttackDamage,
        double attackRange,
        StatueWeaponProfile weaponProfile
) {

    /**
     * A null role or profile throws NullPointerException; a NaN, infinite or out-of-range number
     * throws IllegalArgumentException. Zero armor is allowed, but zero health, damage or range is
     * not.
     */
    public StatueRoleDefinition {
        Objects.requireNonNull(role, "role");
        Objects.requireNonNull(weaponProfile, "weaponProfile");
        if (!Double.isFinite(maxHealth) || maxHealth <= 0) {
            throw new IllegalArgumentException("maxHealth must be finite and positive");
        }
        if (!Double.isFinite(armor) || armor < 0) {
            throw new IllegalArgumentException("armor must be finite and non-negative");
        }
        if (!Double.isFinite(baseAttackDamage) || baseAttackDamage <= 0) {
            throw new IllegalArgumentException("baseAttackDamage must be finite and positive");
        }
        if (!Double.isFinite(attackRange) || attackRange <= 0) {
            throw new IllegalArgumentException("attackRange must be finite and positive");
        }
    }

    public boolean isShieldOnly() {
        return weaponProfile == StatueWeaponProfile.SHIELD;
    }
}
