// Stand-in for Forge's net.minecraftforge.event.entity.EntityMountEvent (host type; only what the mod uses).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class EntityMountEvent extends EntityEvent {
    private final Entity entityMounting;
    /**
     * Forge also exposes getEntityBeingMounted() and isDismounting(); this stub has neither, so
     * this field is never read.
     */
    private final Entity entityBeingMounted;
    private final Level level;
    private final boolean isMounting;

    public EntityMountEvent(Entity entityMounting, Entity entityBeingMounted, Level level, boolean isMounting) {
        super(entityMounting);
        this.entityMounting = entityMounting;
        this.entityBeingMounted = entityBeingMounted;
        this.level = level;
        this.isMounting = isMounting;
    }

    public boolean isMounting() {
        return isMounting;
    }

    public Entity getEntityMounting() {
        return entityMounting;
    }

    public Level getLevel() {
        return level;
    }
}
