package com.renvivel.goeticlegacy.api.event;

import com.renvivel.goeticlegacy.network.voidarmor.PacketVoidVocal;

import net.minecraftforge.eventbus.api.Event;

/**
 * Carries a void vocal receipt to client-side listeners.
 */
public final class VoidVocalEvent extends Event {
    private final PacketVoidVocal receipt;

    /**
     * The receipt is kept as passed, with no copy and no null check.
     */
    public VoidVocalEvent(PacketVoidVocal receipt) { this.receipt = receipt; }
    /** The vocal receipt carried by this event. */
    public PacketVoidVocal receipt() { return receipt; }
}
