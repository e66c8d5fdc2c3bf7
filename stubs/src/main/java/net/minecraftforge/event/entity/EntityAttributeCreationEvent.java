// Stand-in for Forge's net.minecraftforge.event.entity.EntityAttributeCreationEvent (host type; records attribute sets).
package net.minecraftforge.event.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus so mods give their living entity types an attribute set. */
public class EntityAttributeCreationEvent extends Event {
    private final Map<EntityType<? extends LivingEntity>, AttributeSupplier> map = new LinkedHashMap<>();

    public EntityAttributeCreationEvent() {
    }

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        if (this.map.containsKey(entity)) {
            throw new IllegalStateException("Duplicate attribute registration for " + entity);
        }
        this.map.put(entity, map);
    }

    /** Host: what was put, in order. */
    public Map<EntityType<? extends LivingEntity>, AttributeSupplier> getAttributes() {
        return Collections.unmodifiableMap(map);
    }
}
