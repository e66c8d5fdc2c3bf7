package com.renvivel.goeticlegacy.common.spell.damage;

/** Implemented by mixed-in explosions to carry spell-school data. */
public interface SpellSchoolExplosion {
    /**
     * With no argument this reads the data; with one argument it stores it.
     */
    SpellSchoolData goeticLegacy$schools();

    void goeticLegacy$schools(SpellSchoolData schools);
}
