/*
 * Lists the states a statue moves through. Helpers group them into combat actions, golem actions,
 * guarding and the dead state. States are turned to and from integer ids by ordinal.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

public enum StatueEntityState {
    INACTIVE,
    AWAKENING,
    IDLE,
    MELEE_ATTACK,
    SHIELD_BASH,
    CHARGE,
    BLOCKING,
    RANGED_CHARGE,
    RANGED_RELEASE,
    DEAD,
    GOLEM_LIGHT_ATTACK,
    GOLEM_HEAVY_ATTACK,
    GOLEM_SPIN,
    GOLEM_LASER,
    SHIELD_RELEASE;

    /**
     * BLOCKING is not a combat action, but SHIELD_RELEASE is.
     */
    public boolean isCombatAction() {
        return this == MELEE_ATTACK || this == SHIELD_BASH || this == CHARGE
                || this == RANGED_CHARGE || this == RANGED_RELEASE || this == SHIELD_RELEASE
                || isGolemAction();
    }

    public boolean isGolemAction() {
        return this == GOLEM_LIGHT_ATTACK || this == GOLEM_HEAVY_ATTACK
                || this == GOLEM_SPIN || this == GOLEM_LASER;
    }

    public boolean isGuarding() { return this == BLOCKING; }
    public boolean isTerminal() { return this == DEAD; }
    /**
     * The id is the ordinal, so inserting or reordering constants changes which state an id maps
     * to.
     */
    public int id() { return ordinal(); }

    public static StatueEntityState fromId(int id) {
        StatueEntityState[] values = values();
        // An id outside the range falls back to INACTIVE.
        return id >= 0 && id < values.length ? values[id] : INACTIVE;
    }
}
