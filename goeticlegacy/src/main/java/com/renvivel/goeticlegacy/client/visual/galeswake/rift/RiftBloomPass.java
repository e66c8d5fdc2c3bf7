/*
 * Describes one bloom step and checks it when it is built. A blur takes exactly one input and a
 * step along one axis only. A composite takes one to four inputs and no steps. Input ids must be
 * positive.
 */
package com.renvivel.goeticlegacy.client.visual.galeswake.rift;

import java.util.List;
import java.util.Objects;

/** One bloom pass: a separable blur of one input or a composite of up to four inputs. */
public record RiftBloomPass(Kind kind, List<Integer> inputTextures, RiftTarget output, float stepX, float stepY) {
    public enum Kind { BLUR, COMPOSITE }

    public RiftBloomPass(final Kind kind, final List<Integer> inputTextures,
                         final RiftTarget output, final float stepX, final float stepY) {
        this.kind = Objects.requireNonNull(kind, "kind");
        this.output = Objects.requireNonNull(output, "output");
        // The copy keeps later edits to the caller's list out of the pass.
        this.inputTextures = List.copyOf(Objects.requireNonNull(
            inputTextures, "inputTextures"));
        if (this.inputTextures.isEmpty() || this.inputTextures.size() > 4) {
            throw new IllegalArgumentException("A bloom pass requires one to four input textures");
        }
        for (int texture : this.inputTextures) {
            if (texture <= 0) throw new IllegalArgumentException("Input texture id must be positive");
        }
        if (!Float.isFinite(stepX) || !Float.isFinite(stepY)) {
            throw new IllegalArgumentException("Sample steps must be finite");
        }
        if (kind == Kind.BLUR) {
            // The equality test rejects both the case with both steps zero and the case with both
            // nonzero. For example, (0.002, 0) passes, while (0, 0) and (1, 1) throw.
            if (this.inputTextures.size() != 1 || (stepX == 0.0F) == (stepY == 0.0F)) {
                throw new IllegalArgumentException(
                    "Separable blur requires one input and one nonzero step axis");
            }
        } else if (stepX != 0.0F || stepY != 0.0F) {
            throw new IllegalArgumentException("Composite does not use sample steps");
        }
        this.stepX = stepX;
        this.stepY = stepY;
    }
}
