// Stand-in for Forge's net.minecraftforge.event.entity.EntityAttributeModificationEvent (host type; records added attributes).
package net.minecraftforge.event.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus so mods add attributes to entity types that already have an attribute set. */
public class EntityAttributeModificationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, Map<Attribute, Double>> attributes = new LinkedHashMap<>();

    /** The host passes the types with attribute sets and the attributes each already has (value null: the attribute's own default). */
    public EntityAttributeModificationEvent(Map<EntityType<? extends LivingEntity>, ? extends Iterable<Attribute>> existing) {
        existing.forEach((type, list) -> {
            Map<Attribute, Double> values = new LinkedHashMap<>();
            list.forEach(attribute -> values.put(attribute, null));
            attributes.put(type, values);
        });
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute, double value) {
        attributes.computeIfAbsent(entityType, t -> new LinkedHashMap<>()).put(attribute, value);
    }

    public void add(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        attributes.computeIfAbsent(entityType, t -> new LinkedHashMap<>()).putIfAbsent(attribute, null);
    }

    public boolean has(EntityType<? extends LivingEntity> entityType, Attribute attribute) {
        Map<Attribute, Double> values = attributes.get(entityType);
        return values != null && values.containsKey(attribute);
    }

    public List<EntityType<? extends LivingEntity>> getTypes() {
        return new ArrayList<>(attributes.keySet());
    }

    /** Host: every type with its attributes and given values after the mods ran. */
    public Map<EntityType<? extends LivingEntity>, Map<Attribute, Double>> getAttributes() {
        return attributes;
    }
}
