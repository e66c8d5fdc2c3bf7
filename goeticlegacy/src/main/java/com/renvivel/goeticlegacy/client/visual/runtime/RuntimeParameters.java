package com.renvivel.goeticlegacy.client.visual.runtime;

import com.renvivel.goeticlegacy.client.visual.api.VisualTransform;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec2;
import com.renvivel.goeticlegacy.client.visual.material.VisualVec3;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/// Captured effect inputs split by their renderer-facing meaning.
///
/// The inputs are a transform plus named scalars, `vec3` and `vec2` values. This object is
/// mutable; scalars must be finite and vectors non-null. [#copy()] creates an independent
/// snapshot of all inputs.
public final class RuntimeParameters {
    private VisualTransform transform = VisualTransform.IDENTITY;
    private final Map<String, Float> scalars = new HashMap<>();
    private final Map<String, VisualVec3> vectors = new HashMap<>();
    private final Map<String, VisualVec2> vectors2 = new HashMap<>();

    public VisualTransform transform() { return transform; }
    /**
     * Setters return this so calls can be chained; a null transform throws.
     */
    public RuntimeParameters transform(VisualTransform value) { this.transform = Objects.requireNonNull(value); return this; }
    /// Stores `value`; non-finite values are rejected with [IllegalArgumentException].
    public RuntimeParameters scalar(String key, float value) { if (!Float.isFinite(value)) throw new IllegalArgumentException("Non-finite input"); scalars.put(key, value); return this; }
    /**
     * Returns the fallback for any key that was never stored.
     */
    public float getScalar(String key, float fallback) { return scalars.getOrDefault(key, fallback); }
    public RuntimeParameters vector(String key, VisualVec3 value) { vectors.put(key, Objects.requireNonNull(value)); return this; }
    public VisualVec3 getVector(String key, VisualVec3 fallback) { return vectors.getOrDefault(key, fallback); }
    public RuntimeParameters vector2(String key, VisualVec2 value) { vectors2.put(key, Objects.requireNonNull(value)); return this; }
    public VisualVec2 getVector2(String key, VisualVec2 fallback) { return vectors2.getOrDefault(key, fallback); }
    /**
     * The maps are new, so later puts on either object do not affect the other. Stored vector
     * objects are the same references in both.
     */
    public RuntimeParameters copy() { RuntimeParameters copy = new RuntimeParameters().transform(transform); copy.scalars.putAll(scalars); copy.vectors.putAll(vectors); copy.vectors2.putAll(vectors2); return copy; }
}
