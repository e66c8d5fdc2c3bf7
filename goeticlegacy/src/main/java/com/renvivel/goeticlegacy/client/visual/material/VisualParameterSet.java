/*
 * Holds the values for one material's parameters, keyed by parameter, with the owner and schema
 * fixed when the set is created. set() rejects parameters outside the schema and validates values,
 * and get() returns a typed value. The package-private require() and schemaOwner() let
 * VisualMaterial check ownership and read values during bind.
 */
package com.renvivel.goeticlegacy.client.visual.material;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class VisualParameterSet {
    /**
     * VisualMaterial compares this by identity to tie the set to the material that created it.
     */
    private final Object schemaOwner;
    private final Set<VisualParameter<?>> schema;
    private final Map<VisualParameter<?>, Object> values = new HashMap<>();

    VisualParameterSet(Object schemaOwner, Set<VisualParameter<?>> schema) {
        this.schemaOwner = schemaOwner;
        this.schema = schema;
    }

    /**
     * Copies share the owner and schema and get a new value map, so later set() calls on either
     * side don't affect the other; the value objects themselves are shared.
     */
    private VisualParameterSet(VisualParameterSet source) {
        this.schemaOwner = source.schemaOwner;
        this.schema = source.schema;
        this.values.putAll(source.values);
    }

    /**
     * Returns this for chaining; setting a parameter again replaces its earlier value.
     */
    public <T> VisualParameterSet set(VisualParameter<T> parameter, T value) {
        Objects.requireNonNull(parameter, "parameter");
        if (!schema.contains(parameter)) {
            throw new IllegalArgumentException("Unknown material parameter: " + parameter.name());
        }
        parameter.validate(value);
        values.put(parameter, value);
        return this;
    }

    public VisualParameterSet copy() {
        return new VisualParameterSet(this);
    }

    public <T> T get(VisualParameter<T> parameter) {
        Objects.requireNonNull(parameter, "parameter");
        if (!schema.contains(parameter)) {
            throw new IllegalArgumentException("Unknown material parameter: " + parameter.name());
        }
        // Throws IllegalStateException when the parameter is in the schema but has no value yet.
        return parameter.valueClass().cast(require(parameter));
    }

    Object schemaOwner() {
        return schemaOwner;
    }

    /**
     * Skips the schema check; a parameter outside the schema has no value either, so it fails the
     * same way.
     */
    Object require(VisualParameter<?> parameter) {
        Object value = values.get(parameter);
        if (value == null) {
            throw new IllegalStateException("Missing material parameter: " + parameter.name());
        }
        return value;
    }
}
