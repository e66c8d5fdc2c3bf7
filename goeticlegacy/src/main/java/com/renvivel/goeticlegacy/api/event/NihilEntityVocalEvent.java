/*
 * A Forge event that wraps one PacketNihilEntityVocal, set at construction, so bus subscribers can
 * read it through receipt().
 */
package com.renvivel.goeticlegacy.api.event;

import com.renvivel.goeticlegacy.network.nihilarmor.PacketNihilEntityVocal;

import net.minecraftforge.eventbus.api.Event;

public final class NihilEntityVocalEvent extends Event {
    private final PacketNihilEntityVocal receipt;

    public NihilEntityVocalEvent(PacketNihilEntityVocal receipt) {
        this.receipt = receipt;
    }

    public PacketNihilEntityVocal receipt() {
        return this.receipt;
    }
}
