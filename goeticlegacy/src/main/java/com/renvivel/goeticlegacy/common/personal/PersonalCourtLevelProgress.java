/*
 * Computes committed and requested levels after a commit, accepting repeats or only the single
 * next requested level.
 */
package com.renvivel.goeticlegacy.common.personal;

final class PersonalCourtLevelProgress {
    private PersonalCourtLevelProgress() {
    }

    record Levels(int committed, int requested) {
    }

    static Levels afterCommit(int currentCommitted, int currentRequested, int committedLevel) {
        if (committedLevel <= currentCommitted) {
            return new Levels(currentCommitted, currentRequested);
        }
        // With committed 1 and requested 3, level 2 advances and level 3 returns null.
        if (committedLevel != currentCommitted + 1 || committedLevel > currentRequested) {
            return null;
        }
        return new Levels(committedLevel, currentRequested);
    }
}
