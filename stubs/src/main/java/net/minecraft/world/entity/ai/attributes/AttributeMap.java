// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.AttributeMap (host type; only what the mod uses).
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class AttributeMap {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final AttributeSupplier supplier;
    private final Set<AttributeInstance> dirtyAttributes = new HashSet<>();

    public AttributeMap(AttributeSupplier supplier) {
        this.supplier = supplier;
    }

    public AttributeInstance m_22146_(Attribute attribute) {
        return attributes.computeIfAbsent(attribute, a -> supplier.m_22250_(this::onAttributeModified, a));
    }

    private void onAttributeModified(AttributeInstance instance) {
        if (instance.m_22099_().isClientSyncable()) {
            dirtyAttributes.add(instance);
        }
    }

    /** The client-synced attributes changed since the server last sent them (it clears this). */
    public Set<AttributeInstance> getDirtyAttributes() {
        return dirtyAttributes;
    }

    public double m_22181_(Attribute attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance != null ? instance.m_22135_() : supplier.m_22245_(attribute);
    }

    /** removeAttributeModifiers: takes each modifier (by its id) off the attribute's instance, where there is one. */
    public void m_22161_(com.google.common.collect.Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = attributes.get(attribute);
            if (instance != null) {
                instance.m_22130_(modifier);
            }
        });
    }

    /** addTransientAttributeModifiers: puts each modifier on the entity's instance of its attribute, replacing one of the same id. */
    public void m_22178_(com.google.common.collect.Multimap<Attribute, AttributeModifier> modifiers) {
        modifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = m_22146_(attribute);
            if (instance != null) {
                instance.m_22130_(modifier);
                instance.m_22118_(modifier);
            }
        });
    }

    public ListTag m_22180_() {
        ListTag list = new ListTag();
        for (AttributeInstance instance : attributes.values()) {
            if (instance != null) {
                list.add(instance.m_22136_());
            }
        }
        return list;
    }

    /**
     * The game looks each saved name up in the attribute registry and logs names it cannot find,
     * while this stub matches the name against m_22087_ of attributes already in this map or its
     * supplier and skips unknown names without a word.
     */
    public void m_22168_(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            String name = tag.m_128461_("Name");
            java.util.Set<Attribute> known = new java.util.HashSet<>(attributes.keySet());
            known.addAll(supplier.attributes());
            for (Attribute attribute : known) {
                if (attribute.m_22087_().equals(name)) {
                    AttributeInstance instance = m_22146_(attribute);
                    if (instance != null) {
                        instance.m_22113_(tag);
                    }
                }
            }
        }
    }
}
