/*
 * Exposes the sage's current action and that action's start tick and age.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

public interface SagePoseSource {
    SageAction currentAction();

    long actionStartGameTime();

    int actionAgeTicks();
}
