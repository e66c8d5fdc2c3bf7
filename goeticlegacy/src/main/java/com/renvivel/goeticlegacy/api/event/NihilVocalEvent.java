/*
 * A Forge event that wraps one PacketNihilVocal, fixed at construction, so bus subscribers can
 * read it through receipt().
 */
package com.renvivel.goeticlegacy.api.event;

import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilVocal;

import net.minecraftforge.eventbus.api.Event;

public final class NihilVocalEvent extends Event {
    private final PacketNihilVocal receipt;

    public NihilVocalEvent(PacketNihilVocal receipt) {
        this.receipt = receipt;
    }

    public PacketNihilVocal receipt() {
        return this.receipt;
    }
}
