/*
 * A Forge event that wraps one PacketNihilSwordHit, fixed at construction, so bus subscribers can
 * read it through receipt().
 */
package com.renvivel.goeticlegacy.api.event;

import com.renvivel.goeticlegacy.network.nihilsword.PacketNihilSwordHit;

import net.minecraftforge.eventbus.api.Event;

public final class NihilSwordHitVisualEvent extends Event {
    private final PacketNihilSwordHit receipt;

    public NihilSwordHitVisualEvent(PacketNihilSwordHit receipt) {
        this.receipt = receipt;
    }

    public PacketNihilSwordHit receipt() {
        return this.receipt;
    }
}
