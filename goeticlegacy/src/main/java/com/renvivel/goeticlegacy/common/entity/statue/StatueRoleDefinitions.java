/*
 * Holds the fixed definitions for spearman, shield guard, archer and golem and looks them up by
 * role or by role id. Lookups go through an unmodifiable map built once in the static block, and
 * the cavalry role has no entry in it.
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
            StatueRole.SPEARMAN,
            BASE_MAX_HEALTH,
            15,
            13.5,
            4.5,
            StatueWeaponProfile.SPEAR
    );

    public static final StatueRoleDefinition SHIELD_GUARD = new StatueRoleDefinition(
            StatueRole.SHIELD_GUARD,
            BASE_MAX_HEALTH,
            BASE_ARMOR,
            9.0,
            3.0,
            StatueWeaponProfile.SHIELD
    );

    public static final StatueRoleDefinition ARCHER = new StatueRoleDefinition(
            StatueRole.ARCHER,
            BASE_MAX_HEALTH,
            10.0,
            5.0,
            16.0,
            StatueWeaponProfile.BOW
    );

    /**
     * Golem health is four times the base, 80.
     */
    public static final StatueRoleDefinition GOLEM = new StatueRoleDefinition(
            StatueRole.GOLEM,
            BASE_MAX_HEALTH * 4.0,
            BASE_ARMOR,
            10.0,
            3.5,
            StatueWeaponProfile.NONE
    );

    private static final Map<StatueRole, StatueRoleDefinition> BY_ROLE;

    static {
        EnumMap<StatueRole, StatueRoleDefinition> definitions =
                new EnumMap<>(StatueRole.class);
        definitions.put(StatueRole.SPEARMAN, SPEARMAN);
        definitions.put(StatueRole.SHIELD_GUARD, SHIELD_GUARD);
        definitions.put(StatueRole.ARCHER, ARCHER);
        definitions.put(StatueRole.GOLEM, GOLEM);
        BY_ROLE = Map.copyOf(definitions);

    }

    private StatueRoleDefinitions() {
    }

    /**
     * Throws NullPointerException for a null role and for a role without an entry, such as
     * CAVALRY, instead of returning null.
     */
    public static StatueRoleDefinition forRole(StatueRole role) {
        return Objects.requireNonNull(BY_ROLE.get(Objects.requireNonNull(role, "role")), "unknown role");

    }

    /**
     * Scans the four entries comparing role ids; a null or unmatched id gives empty.
     */
    public static Optional<StatueRoleDefinition> byId(ResourceLocation id) {
        if (id == null) {
            return Optional.empty();

        }
        for (StatueRoleDefinition definition : BY_ROLE.values()) {
            if (definition.role().id().equals(id)) {
                return Optional.of(definition);

            }
        }
        return Optional.empty();

    }

    /**
     * Fixed order, unlike iteration over the map, which Map.copyOf does not keep in enum order.
     */
    public static List<StatueRoleDefinition> all() {
        return List.of(SPEARMAN, SHIELD_GUARD, ARCHER, GOLEM);

    }
}
