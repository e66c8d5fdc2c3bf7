/*
 * Event object that holds a player UUID, a dimension id and a receipt UUID and returns them
 * unchanged through its accessors.
 */
package com.renvivel.goeticlegacy.client.item;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

/** Client event carrying the player, dimension and receipt of a consumed Nihil Apple. */
public final class NihilAppleConsumedEvent extends Event {
    private final UUID playerId;
    private final ResourceLocation dimension;
    private final UUID receiptId;

    /**
     * Values are stored as given; no argument is checked for null.
     */
    public NihilAppleConsumedEvent(UUID playerId, ResourceLocation dimension, UUID receiptId) {
        this.playerId = playerId;
        this.dimension = dimension;
        this.receiptId = receiptId;
    }

    public UUID playerId() {
        return playerId;
    }

    public ResourceLocation dimension() {
        return dimension;
    }

    public UUID receiptId() {
        return receiptId;
    }
}
