package com.renvivel.goeticlegacy.common.axis;

/** Barrier and blocking flags carried by monolith entities. */
public interface AxisBarrierCarrier {
    /**
     * Called on every wall tick and join; no method here clears it.
     */
    void axis$markBarrier();
    boolean axis$isBarrier();
    void axis$setBlocking(boolean blocking);
    boolean axis$isBlocking();
}
