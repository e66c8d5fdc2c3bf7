/*
 * Accumulates attribute amounts grouped first by modifier operation and then by attribute, summing
 * repeated additions. For example, add(A, 2.0, ADDITION) followed by add(A, 3.0, ADDITION) stores
 * 5.0 for A. Readers get either one operation's read-only map or every triple through forEach.
 */
package com.renvivel.goeticlegacy.api.nightcube;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class NightCubeAttributeBundle {

    /**
     * An EnumMap iterates operations in enum declaration order; each inner map is created on first
     * add.
     */
    private final Map<AttributeModifier.Operation, Map<Attribute, Double>> data = new EnumMap<>(AttributeModifier.Operation.class);

    public void add(Attribute attribute, double amount, AttributeModifier.Operation op) {
        data.computeIfAbsent(op, k -> new HashMap<>())
                .merge(attribute, amount, Double::sum);
    }

    public Map<Attribute, Double> getByOperation(AttributeModifier.Operation op) {
        // An operation that was never added yields an empty unmodifiable map, not null.
        return Collections.unmodifiableMap(data.getOrDefault(op, Collections.emptyMap()));
    }

    public void forEach(TriConsumer<AttributeModifier.Operation, Attribute, Double> consumer) {
        data.forEach((op, attrMap) ->
                attrMap.forEach((attr, amount) -> consumer.accept(op, attr, amount))
        );
    }

    @FunctionalInterface
    public interface TriConsumer<A, B, C> {
        void accept(A a, B b, C c);
    }
}
