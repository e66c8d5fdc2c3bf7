/*
 * Lists the Sage's action states, each with a fixed integer id from 0 to 19. byId maps an id back
 * to its state with a linear search. Any id not listed, such as 20 or -1, falls back to IDLE, so
 * the result is never null.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

public enum SageAction {
    IDLE(0), AMETHYST_IDLE(1), PORTAL_ENTRY(2), WALK(3),
    CAST_LONG_1(4), CAST_LONG_2(5), GROUND_SLAM(6), CAST_LONG_3(7),
    PHASE_TRANSITION(8), CAST_SHORT(9), GUARD(10), BUFF_SELF(11),
    DEBUFF_TARGET(12), HURT(13), DEATH_FINAL(14), EYE_LASER(15),
    STAFF_SWING(16), PORTAL_ENTRY_BEHIND(17), PORTAL_EXIT(18), BLINK(19);

    private final int id;

    SageAction(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public static SageAction byId(int id) {
        for (SageAction action : values()) {
            if (action.id == id) {
                return action;
            }
        }
        return IDLE;
    }
}
