/*
 * A named event at a time in seconds; the id must be non-blank and the time finite and
 * non-negative.
 */
package com.renvivel.goeticlegacy.client.visual.timeline;

import java.util.Objects;

public record TimelineCue(String id, double seconds) {
    public TimelineCue {
        Objects.requireNonNull(id, "id");
        if (id.isBlank()) throw new IllegalArgumentException("Cue id is blank");
        if (!Double.isFinite(seconds) || seconds < 0.0d) {
            throw new IllegalArgumentException(
                    "Cue time must be finite and non-negative");
        }
    }
}
