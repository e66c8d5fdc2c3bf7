// Stand-in for Jade's snownee.jade.api.callback.JadeRayTraceCallback (other mod's API; only what the mod uses).
package snownee.jade.api.callback;

import net.minecraft.world.phys.HitResult;
import snownee.jade.api.Accessor;

/** May replace what the player is taken to look at. */
@FunctionalInterface
public interface JadeRayTraceCallback {
    Accessor<?> onRayTrace(HitResult hitResult, Accessor<?> accessor, Accessor<?> originalAccessor);
}
