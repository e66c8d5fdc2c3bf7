/*
 * Records where a blueprint came from; each value has a BlueprintTraits factory.
 */
package com.renvivel.goeticlegacy.common.prefab.blueprint;

public enum BlueprintOrigin {
    STARTER, PREFAB, CAPTURED, SYSTEM
}
