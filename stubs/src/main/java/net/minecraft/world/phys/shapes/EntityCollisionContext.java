// Stand-in for Minecraft's net.minecraft.world.phys.shapes.EntityCollisionContext (host type; the context of one entity).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    private final Entity entity;

    public EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    public Entity m_193113_() {
        return this.entity;
    }
}
