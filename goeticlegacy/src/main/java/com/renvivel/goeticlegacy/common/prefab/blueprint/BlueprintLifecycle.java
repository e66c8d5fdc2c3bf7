/*
 * States a BlueprintRecord moves through; BlueprintRecord enforces which fields each requires.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

public enum BlueprintLifecycle {
    READY,
    DEPLOYING,
    ROLLING_BACK,
    DEPLOYED,
    BROKEN
}
