package com.renvivel.goeticlegacy.client.visual.material;

/**
 * A VEC3 parameter value, written to its uniform as three floats. Components must be finite.
 */
public record VisualVec3(float x, float y, float z) {
    public VisualVec3 {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
            throw new IllegalArgumentException("Visual vec3 components must be finite");
        }
    }
}
