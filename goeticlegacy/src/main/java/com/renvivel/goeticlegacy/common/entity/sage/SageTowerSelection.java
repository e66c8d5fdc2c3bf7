/*
 * Picks the sage's next tower action. A pending prefab request's mode wins outright; otherwise the
 * choice is weighted. Heal weighs 8, 4, 1 or 0 as health falls, lock weighs 5, summon weighs 4, 2
 * or 0 as statues rise, and attack weighs 4. For example, at half health with 3 statues the
 * weights are 4, 5, 4 and 4, totalling 17. A roll of 0.5 gives 8.5, which selects LOCK.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import com.renvivel.goeticlegacy.common.prefab.request.EncounterPrefabRequest;

final class SageTowerSelection {
    private SageTowerSelection() {
    }

    static String chooseFor(SageEntity sage, long now) {
        EncounterPrefabRequest request = sage.towerEncounter().preparingRequest();
        if (request != null) {
            return request.mode();
        }
        return choose(
                sage.m_21223_() / sage.m_21233_(),
                sage.combatRuntime().evasion.hasRecentPressure(now),
                sage.statueSummons().activeCount(),
                sage.m_217043_().m_188500_()
        );
    }

    static String choose(float healthFraction, boolean recentPressure, int statues, double roll) {
        if (!Double.isFinite(roll)) {
            return "ATTACK";
        }
        float health = Float.isFinite(healthFraction) ? Math.max(0.0F, Math.min(1.0F, healthFraction)) : 1.0F;
        int heal = health <= 0.35F ? 8 : health <= 0.70F ? 4 : health < 0.95F ? 1 : 0;
        int lock = 5;
        // A statue count outside 0..23 removes summon weight entirely.
        int summon = statues >= 0 && statues <= 23 ? (statues < 6 ? 4 : statues < 12 ? 2 : 0) : 0;
        double choice = Math.max(0.0D, Math.min(Math.nextDown(1.0D), roll)) * (heal + lock + summon + 4);
        if (choice < heal) return "HEAL";
        if (choice < heal + lock) return "LOCK";
        if (choice < heal + lock + summon) return "SUMMON";
        return "ATTACK";
    }
}
