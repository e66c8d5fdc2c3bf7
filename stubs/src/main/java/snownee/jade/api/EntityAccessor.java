// Stand-in for Jade's snownee.jade.api.EntityAccessor (other mod's API; only what the mod uses).
package snownee.jade.api;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;

/** An entity the player looks at. */
public interface EntityAccessor extends Accessor<EntityHitResult> {
    Entity getEntity();
}
