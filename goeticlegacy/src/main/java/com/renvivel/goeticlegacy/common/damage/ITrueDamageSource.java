/*
 * Declares bit flags that say which protections a damage source pierces, and accessors for a
 * pierce mask and a raw damage value. PIERCE_REAL is 2|4 = 6 and PIERCE_ALL is 63.
 */
package com.renvivel.goeticlegacy.common.damage;

public interface ITrueDamageSource {
    int PIERCE_ARMOR = 1;
    int PIERCE_INVUL = 2;
    int PIERCE_COOLDOWN = 4;
    int PIERCE_RESIST = 8;
    int PIERCE_SHIELD = 16;
    int PIERCE_EFFECTS = 32;
    int PIERCE_REAL = PIERCE_INVUL | PIERCE_COOLDOWN;
    int PIERCE_ALL = PIERCE_ARMOR | PIERCE_INVUL | PIERCE_COOLDOWN | PIERCE_RESIST | PIERCE_SHIELD | PIERCE_EFFECTS;

    /**
     * Takes one of the PIERCE_ flags or a combination of them.
     */
    void goeticLegacy$markPierce(int pierceFlag);

    boolean goeticLegacy$hasPierceFlag(int pierceFlag);

    int goeticLegacy$getPierceMask();

    void goeticLegacy$setRawDamage(float rawDamage);

    float goeticLegacy$getRawDamage();
}
