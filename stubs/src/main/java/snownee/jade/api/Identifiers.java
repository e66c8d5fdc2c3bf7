// Stand-in for Jade's snownee.jade.api.Identifiers (other mod's API; only what the mod uses).
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

/** Ids of Jade's own tooltip parts. */
public final class Identifiers {
    public static final ResourceLocation MC_ENTITY_HEALTH = ResourceLocation.fromNamespaceAndPath("minecraft", "entity_health");

    private Identifiers() {
    }
}
