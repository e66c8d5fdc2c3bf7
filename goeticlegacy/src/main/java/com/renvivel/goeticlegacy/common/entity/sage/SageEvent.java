/*
 * Sage event kinds covering casts, guards, buffs, debuffs, hurts and phase transitions. Each kind
 * carries a fixed string id, which id() returns unchanged.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

public enum SageEvent {
    CAST_START("SAGE_CAST_START"),
    CAST_RELEASE("SAGE_CAST_RELEASE"),
    CAST_END("SAGE_CAST_END"),
    GUARD_START("SAGE_GUARD_START"),
    GUARD_END("SAGE_GUARD_END"),
    BUFF_APPLY("SAGE_BUFF_APPLY"),
    DEBUFF_APPLY("SAGE_DEBUFF_APPLY"),
    HURT("SAGE_HURT"),
    PHASE_TRANSITION_START("SAGE_PHASE_TRANSITION_START"),
    PHASE_TRANSITION_END("SAGE_PHASE_TRANSITION_END");

    private final String id;

    SageEvent(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
