// Stand-in for Forge's net.minecraftforge.event.entity.EntityMobGriefingEvent (host type; only what the mod uses).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.eventbus.api.Event;

/** Asks whether an entity may grief; ALLOW or DENY overrides the game rule. */
@Event.HasResult
public class EntityMobGriefingEvent extends EntityEvent {
    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }
}
