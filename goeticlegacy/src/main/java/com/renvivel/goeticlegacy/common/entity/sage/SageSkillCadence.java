/*
 * Steers which spells the sage may pick, so that three area spells rotate and come up regularly.
 * Each of those spells owns a bit in `usedAreas`. `candidates` filters a weighted pool against
 * that mask and the count of non-area releases, and `released` updates both after a cast. A rest
 * deadline is kept alongside, and `reset` clears all three.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

import java.util.List;

final class SageSkillCadence {
    private int usedAreas;
    private int otherSkills;
    private long restUntil;

    static boolean area(SageSpellId spell) {
        return spell == SageSpellId.SIXFOLD_RAY_ARRAY
                || spell == SageSpellId.THUNDERSTORM
                || spell == SageSpellId.CRYSTAL_SLAM
                || spell == SageSpellId.GROUND_SLAM;
    }

    private static int bit(SageSpellId spell) {
        return switch (spell) {
            case SIXFOLD_RAY_ARRAY -> 1;
            case THUNDERSTORM -> 2;
            case CRYSTAL_SLAM -> 4;
            default -> 0;
        };
    }

    List<SageSpellId> candidates(List<SageSpellId> legalWeightedPool) {
        int available = 0;
        for (SageSpellId spell : legalWeightedPool) {
            available |= bit(spell);
        }
        // Example: the pool holds the ray array and thunderstorm (`available` 3) and the ray array
        // was used (`usedAreas` 1), so `fresh` is 2 and only thunderstorm stays allowed. Once all
        // are used, every available one is allowed again.
        int fresh = available & ~usedAreas;
        int allowed = fresh == 0 ? available : fresh;
        // After two non-area releases, non-area spells are filtered out, so an allowed area spell
        // must be picked next.
        boolean due = otherSkills >= 2 && allowed != 0;
        return legalWeightedPool.stream()
                .filter(candidate -> {
                    int value = bit(candidate);
                    return value != 0 ? (allowed & value) != 0 : !due;
                })
                .toList();
    }

    void released(SageSpellId spell) {
        int value = bit(spell);
        if (value == 0) {
            otherSkills = Math.min(2, otherSkills + 1);
        } else {
            // Repeating an area spell already in the mask starts a new cycle with only that spell
            // marked.
            if ((usedAreas & value) != 0) {
                usedAreas = 0;
            }
            usedAreas |= value;
            otherSkills = 0;
        }
    }

    void rest(long now, long hazardEnd, int ticks) {
        // The deadline only moves later, counting from whichever is later: now or the hazard end.
        restUntil = Math.max(restUntil, Math.max(now, hazardEnd) + ticks);
    }

    boolean resting(long now) {
        return now < restUntil;
    }

    long restUntil() {
        return restUntil;
    }

    void reset() {
        otherSkills = 0;
        usedAreas = 0;
        restUntil = 0L;
    }
}
