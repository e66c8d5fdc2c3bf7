/*
 * Four statue weapon profiles, with NONE for no weapon.
 */
package com.renvivel.goeticlegacy.common.entity.statue;

public enum StatueWeaponProfile {
    SPEAR,
    SHIELD,
    BOW,
    NONE
}
