/*
 * Holds fixed duration constants for the stone gate stages and a cavalry window. The class holds
 * only constants and cannot be instantiated.
 */
package com.renvivel.goeticlegacy.common.entity.sage;

public final class StoneGateTiming {
    public static final int WARNING = 8;
    public static final int RISE = 24;
    public static final int READY = 35;
    public static final int SINK = 22;
    public static final int TAIL = 8;
    public static final int CLOSE = 30;
    public static final int CAVALRY_WINDOW = 100;

    private StoneGateTiming() {
    }
}
