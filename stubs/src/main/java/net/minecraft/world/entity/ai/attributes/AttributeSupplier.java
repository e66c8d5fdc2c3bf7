// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeSupplier (host type; only what the mod uses).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, AttributeInstance> instances;

    public AttributeSupplier(Map<Attribute, AttributeInstance> instances) {
        this.instances = Map.copyOf(instances);
    }

    public AttributeInstance m_22250_(java.util.function.Consumer<AttributeInstance> onDirty, Attribute attribute) {
        AttributeInstance template = instances.get(attribute);
        if (template == null) {
            return null;
        }
        AttributeInstance instance = new AttributeInstance(attribute, onDirty);
        instance.m_22102_(template);
        return instance;
    }

    public boolean m_22258_(Attribute attribute) {
        return instances.containsKey(attribute);
    }

    public double m_22253_(Attribute attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return instance.m_22115_();
    }

    public double m_22245_(Attribute attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute);
        }
        return instance.m_22135_();
    }

    java.util.Set<Attribute> attributes() {
        return instances.keySet();
    }

    public static Builder m_22244_() {
        return new Builder();
    }

    public static class Builder {
        private final Map<Attribute, AttributeInstance> builder = new HashMap<>();

        public Builder() {
        }

        public Builder(AttributeSupplier copy) {
            builder.putAll(copy.instances);
        }

        private AttributeInstance create(Attribute attribute) {
            // The callback does nothing in this stub, so default instances can still be changed
            // after m_22265_, while the game's callback throws UnsupportedOperationException once
            // the builder has been built.
            AttributeInstance instance = new AttributeInstance(attribute, changed -> {
            });
            builder.put(attribute, instance);
            return instance;
        }

        public Builder m_22266_(Attribute attribute) {
            create(attribute);
            return this;
        }

        public Builder m_22268_(Attribute attribute, double value) {
            create(attribute).m_22100_(value);
            return this;
        }

        public Builder add(Attribute attribute, double value) {
            return m_22268_(attribute, value);
        }

        public AttributeSupplier m_22265_() {
            return new AttributeSupplier(builder);
        }
    }
}
