package com.renvivel.goeticlegacy.client.render.geomancy;

import com.renvivel.goeticlegacy.common.entity.sage.SageCombatTuning;

/**
 * How an arcanized body looks. Rose gold marks the Sage's own arcanization in phase two; the surge
 * joins it once his phase-two health is at or below half. Without arcanization both stay off.
 */
public record GeomancyArcAppearance(boolean roseGold, boolean surge) {
    public static final GeomancyArcAppearance PLAIN = new GeomancyArcAppearance(false, false);

    public static GeomancyArcAppearance from(int level, boolean phaseTwo, float phaseTwoHealth,
                                             float phaseTwoMaxHealth) {
        if (level <= 0 || !phaseTwo) {
            return PLAIN;
        }
        return new GeomancyArcAppearance(true,
                SageCombatTuning.phaseTwoBelowHalf(phaseTwoHealth, phaseTwoMaxHealth));
    }
}
