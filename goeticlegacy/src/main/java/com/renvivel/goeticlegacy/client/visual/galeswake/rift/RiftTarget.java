/*
 * Describes a framebuffer to draw into. The id must be non-negative, so 0 is allowed. The size
 * must be positive. The draw buffers must be a non-empty list of non-negative values.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import java.util.List;
import java.util.Objects;

/** Immutable render-target descriptor. */
public record RiftTarget(int framebufferId, int width, int height, List<Integer> drawBuffers) {
    public RiftTarget(final int framebufferId, final int width, final int height,
                      final List<Integer> drawBuffers) {
        if (framebufferId < 0) throw new IllegalArgumentException("Negative framebuffer id");
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Target dimensions must be positive");
        this.framebufferId = framebufferId;
        this.width = width;
        this.height = height;
        // List.copyOf throws on null elements and isolates the target from later changes to the
        // caller's list.
        this.drawBuffers = List.copyOf(Objects.requireNonNull(drawBuffers, "drawBuffers"));
        if (this.drawBuffers.isEmpty()) throw new IllegalArgumentException("At least one draw buffer is required");
        for (final int drawBuffer : this.drawBuffers)
            if (drawBuffer < 0) throw new IllegalArgumentException("Negative draw buffer enum");
    }
}
