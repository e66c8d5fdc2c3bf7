// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition (host type; only what the mod uses).
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

/** Keeps the properties of an owner and hands out one shared state per combination of values. */
public class StateDefinition<O, S> {
    /**
     * Keeps an owner's named properties and builds each state on first request, caching it by its
     * value map so equal maps share one instance; Minecraft builds every state up front.
     */
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    StateDefinition(O owner, Map<String, Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
        this.factory = factory;
    }

    public O m_61091_() {
        return owner;
    }

    public Collection<Property<?>> m_61092_() {
        return properties.values();
    }

    public Property<?> m_61081_(String name) {
        return properties.get(name);
    }

    /** The state whose every property holds its first possible value. */
    public S m_61090_() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) values.put(property, property.m_6908_().iterator().next());
        return state(values);
    }

    public List<S> m_61056_() {
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combos = next;
        }
        List<S> result = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) result.add(state(combo));
        return Collections.unmodifiableList(result);
    }

    synchronized S state(Map<Property<?>, Comparable<?>> values) {
        S existing = states.get(values);
        if (existing != null) return existing;
        Map<Property<?>, Comparable<?>> frozen = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        S created = factory.apply(owner, frozen);
        states.put(frozen, created);
        return created;
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) {
                // Only duplicate names are rejected here; Minecraft also checks the name's form
                // and that a property has at least two values.
                if (properties.containsKey(property.m_61708_()))
                    throw new IllegalArgumentException("Duplicate property " + property.m_61708_() + " on " + owner);
                properties.put(property.m_61708_(), property);
            }
            return this;
        }

        public StateDefinition<O, S> build(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
