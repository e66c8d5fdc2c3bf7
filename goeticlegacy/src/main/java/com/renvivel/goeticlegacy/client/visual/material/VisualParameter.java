/*
 * Each parameter names one material input, its kind and the Java class its values must have. The
 * factories pair each VisualParameterType with its value class, and validate() is what
 * VisualParameterSet runs before it stores a value.
 */
package com.renvivel.goeticlegacy.client.visual.material;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * As a record, equality covers name, type and class, so a parameter built again with the same
 * three values matches the same schema entry.
 */
public record VisualParameter<T>(String name, VisualParameterType type, Class<T> valueClass) {
    public VisualParameter {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(valueClass, "valueClass");
        // Runs after the null checks; a name made only of whitespace is rejected.
        if (name.isBlank()) {
            throw new IllegalArgumentException("Visual parameter name is blank");
        }
    }

    public static VisualParameter<Float> floatParameter(String uniformName) {
        return new VisualParameter<>(uniformName, VisualParameterType.FLOAT, Float.class);
    }

    public static VisualParameter<VisualVec2> vec2Parameter(String uniformName) {
        return new VisualParameter<>(uniformName, VisualParameterType.VEC2, VisualVec2.class);
    }

    public static VisualParameter<VisualVec3> vec3Parameter(String uniformName) {
        return new VisualParameter<>(uniformName, VisualParameterType.VEC3, VisualVec3.class);
    }

    public static VisualParameter<ResourceLocation> textureParameter(String samplerName) {
        return new VisualParameter<>(samplerName, VisualParameterType.TEXTURE, ResourceLocation.class);
    }

    /**
     * Rejects null, values of any other class, and for floats NaN or infinity. For example,
     * Float.NaN passed for a floatParameter fails the last check.
     */
    void validate(Object value) {
        Objects.requireNonNull(value, "value for " + name);
        if (!valueClass.isInstance(value)) {
            throw new IllegalArgumentException(
                "Parameter " + name + " expects " + type + " but received " + value.getClass().getSimpleName()
            );
        }
        if (value instanceof Float scalar && !Float.isFinite(scalar)) {
            throw new IllegalArgumentException("Parameter " + name + " must be finite");
        }
    }
}
