/*
 * Client-side event that carries the fields of a received Preview message. It holds the spawner
 * position, a dimension id string, a revision and json text, all stored unchanged.
 */
package com.renvivel.goeticlegacy.network.trial;

import net.minecraft.core.BlockPos;
import net.minecraftforge.eventbus.api.Event;

public final class TrialPreviewEvent extends Event {
    public final BlockPos target; public final String dimension; public final int revision; public final String json;
    public TrialPreviewEvent(BlockPos target, String dimension, int revision, String json) { this.target = target; this.dimension = dimension; this.revision = revision; this.json = json; }
}
