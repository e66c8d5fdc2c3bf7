/*
 * Fixed stat table for the statue roles, looked up by role or by registry id. BY_ROLE holds
 * SPEARMAN, SHIELD_GUARD, ARCHER and GOLEM, so CAVALRY has no definition. Each constant passes
 * StatueRoleDefinition's checks at class load, so a bad value fails class initialisation.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public final class StatueRoleDefinitions {
    public static final double BASE_MAX_HEALTH = 20.0;
    public static final double BASE_ARMOR = 16.0;

    public static final StatueRoleDefinition SPEARMAN = new StatueRoleDefinition(
            StatueRole.SPEARMAN, BASE_MAX_HEALTH, 15.0, 1.5, 4.5,
            StatueWeaponProfile.SPEAR);
    public static final StatueRoleDefinition SHIELD_GUARD = new StatueRoleDefinition(
            StatueRole.SHIELD_GUARD, BASE_MAX_HEALTH, BASE_ARMOR, 1.0, 3.0,
            StatueWeaponProfile.SHIELD);
    public static final StatueRoleDefinition ARCHER = new StatueRoleDefinition(
            StatueRole.ARCHER, BASE_MAX_HEALTH, 10.0, 2.5, 16.0,
            StatueWeaponProfile.BOW);
    /**
     * GOLEM quadruples base health to 80, and its multiplier 4/3 is about 1.333.
     */
    public static final StatueRoleDefinition GOLEM = new StatueRoleDefinition(
            StatueRole.GOLEM, 80.0, BASE_ARMOR, 4.0 / 3.0, 3.5,
            StatueWeaponProfile.NONE);
    /**
     * Map.copyOf yields an unmodifiable map with no fixed iteration order; byId does not depend on
     * order because the ids differ.
     */
    private static final Map<StatueRole, StatueRoleDefinition> BY_ROLE =
            Map.copyOf(new EnumMap<>(Map.of(
                    StatueRole.SPEARMAN, SPEARMAN,
                    StatueRole.SHIELD_GUARD, SHIELD_GUARD,
                    StatueRole.ARCHER, ARCHER,
                    StatueRole.GOLEM, GOLEM)));

    private StatueRoleDefinitions() {
    }

    /**
     * Throws NullPointerException for a null role or for one without an entry, such as CAVALRY.
     */
    public static StatueRoleDefinition forRole(StatueRole role) {
        return Objects.requireNonNull(
                BY_ROLE.get(Objects.requireNonNull(role, "role")), "unknown role");
    }

    /**
     * Linear scan; a null id or CAVALRY's id gives empty.
     */
    public static Optional<StatueRoleDefinition> byId(ResourceLocation id) {
        if (id == null) {
            return Optional.empty();
        }
        for (var definition : BY_ROLE.values()) {
            if (definition.role().id().equals(id)) {
                return Optional.of(definition);
            }
        }
        return Optional.empty();
    }

    /**
     * A fixed order, independent of BY_ROLE.
     */
    public static List<StatueRoleDefinition> all() {
        return List.of(SPEARMAN, SHIELD_GUARD, ARCHER, GOLEM);
    }
}
