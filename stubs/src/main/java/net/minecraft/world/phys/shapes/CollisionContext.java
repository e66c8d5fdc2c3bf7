// Stand-in for Minecraft's net.minecraft.world.phys.shapes.CollisionContext (host type; only what the mod uses).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public interface CollisionContext {
    static CollisionContext m_82750_(Entity entity) {
        return new EntityCollisionContext(entity);
    }
}
