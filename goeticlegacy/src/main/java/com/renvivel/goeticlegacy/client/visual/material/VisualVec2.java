package com.renvivel.goeticlegacy.client.visual.material;

/**
 * A VEC2 parameter value, written to its uniform as two floats. Components must be finite.
 */
public record VisualVec2(float x, float y) {
    public VisualVec2 {
        if (!Float.isFinite(x) || !Float.isFinite(y)) {
            throw new IllegalArgumentException("Visual vec2 components must be finite");
        }
    }
}
