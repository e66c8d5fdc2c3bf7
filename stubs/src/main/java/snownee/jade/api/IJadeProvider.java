// Stand-in for Jade's snownee.jade.api.IJadeProvider (other mod's API; only what the mod uses).
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

/** Anything Jade registers: it has an id and a place in the order. */
public interface IJadeProvider {
    ResourceLocation getUid();

    default int getDefaultPriority() {
        return 0;
    }
}
