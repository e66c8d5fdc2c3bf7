/*
 * Forge event carrying a player UUID, a dimension id and a receipt UUID, each fixed in the
 * constructor and read through accessors of the same name. The final fields stop listeners from
 * changing them, and nothing here checks for null.
 */
package com.renvivel.goeticlegacy.client.item;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public final class VoidAppleConsumedEvent extends Event {
    private final UUID playerId;
    private final ResourceLocation dimension;
    private final UUID receiptId;

    public VoidAppleConsumedEvent(UUID playerId, ResourceLocation dimension, UUID receiptId) {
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
