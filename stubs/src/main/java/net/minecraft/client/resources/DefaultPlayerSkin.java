// Stand-in for net.minecraft.client.resources.DefaultPlayerSkin (host/library type; only what the mod uses).
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

/** The skin a player has when none was downloaded: chosen from the player's UUID. */
public class DefaultPlayerSkin {
    private static final ResourceLocation STEVE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/wide/steve.png");
    private static final ResourceLocation ALEX = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/player/slim/alex.png");

    private static boolean slim(UUID id) {
        return (id.hashCode() & 1) == 1;
    }

    public static ResourceLocation m_118627_(UUID id) {
        return slim(id) ? ALEX : STEVE;
    }

    public static String m_118629_(UUID id) {
        return slim(id) ? "slim" : "default";
    }
}
