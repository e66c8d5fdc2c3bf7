/*
 * Lists the sage's spells, each with a fixed integer id, and maps ids back to spells with a
 * fallback to `NONE`.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

public enum SageSpellId {
    /**
     * `NONE`, id 0, stands for no spell, and `byId` also returns it for unknown ids.
     */
    NONE(0),
    SMACK_STONE(1),
    BURROWING_RAY(2),
    QUAKING_RIFT(3),
    GROUND_SLAM(4),
    BARRIER_WALL(5),
    BARRIER_BOMB_FIELD(6),
    METEOR_SHOWER(7),
    SCATTER(8),
    MINISTROUS_RECRUIT(9),
    ERUPTION(10),
    GUARD(11),
    BUFF_SELF(12),
    DEBUFF_TARGET(13),
    BASIC_SHOT(14),
    PORTAL_TELEPORT(15),
    ADVANCED_SUMMON(16),
    BLINK(17),
    CRYSTALLIZE(18),
    SPIRIT_SWARM(19),
    THUNDERSTORM(20),
    ARCANE_TOWER(21),
    BASIC_METEOR(22),
    BASIC_CORRUPTION_RAY(23),
    CORRUPTION_RAY(24),
    STELLAR_CHARGE(25),
    SIXFOLD_RAY_ARRAY(26),
    CRYSTAL_SLAM(27),
    STARFALL(28),
    CAVALRY_SUMMON(29);

    private final int id;

    SageSpellId(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    /**
     * Scans every constant in order. Any id not listed, such as 30 or -1, returns `NONE` rather
     * than null.
     */
    public static SageSpellId byId(int id) {
        for (SageSpellId spell : values()) {
            if (spell.id == id) {
                return spell;
            }
        }
        return NONE;
    }
}
