/*
 * Contract for one drawable part of a rift. render is required, while emission and reset are
 * optional and do nothing by default.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

/** Rift render layer. */
public interface RiftLayer {
    void render(RiftRenderContext context, RiftFrame frame, RiftProfile profile);

    default void renderEmission(RiftRenderContext context, RiftFrame frame, RiftProfile profile) {
    }

    default void reset() {
    }
}
