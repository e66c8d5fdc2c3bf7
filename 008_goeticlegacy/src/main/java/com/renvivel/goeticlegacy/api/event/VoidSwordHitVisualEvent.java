package com.renvivel.goeticlegacy.api.event;

import com.renvivel.goeticlegacy.network.voidsword.PacketVoidSwordHit;

import net.minecraftforge.eventbus.api.Event;

/**
 * Carries a void-sword hit visual receipt to client-side listeners.
 */
public final class VoidSwordHitVisualEvent extends Event {
    /**
     * The receipt is kept as given, with no copy and no null check.
     */
    private final PacketVoidSwordHit receipt;

    public VoidSwordHitVisualEvent(PacketVoidSwordHit receipt) { this.receipt = receipt; }
    /** The hit receipt carried by this event. */
    public PacketVoidSwordHit receipt() { return receipt; }
}
