/*
 * Getter and setter pair for a stone's split generation number.
 */
package com.renvivel.goeticlegacy.common.axis;

public interface AxisStoneCarrier {
    int axis$getGeneration();

    void axis$setGeneration(int generation);
}
