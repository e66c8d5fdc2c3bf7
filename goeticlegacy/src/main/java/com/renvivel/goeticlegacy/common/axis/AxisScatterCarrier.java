/*
 * Exposes a readable and settable scatter-mother flag on implementing projectiles.
 */
package com.renvivel.goeticlegacy.common.axis;

public interface AxisScatterCarrier {
    boolean axis$isScatterMother();

    void axis$setScatterMother(boolean mother);
}
