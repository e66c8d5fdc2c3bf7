// Stand-in for Iris's net.irisshaders.iris.Iris (renderer mod API; only what the mod uses).
package net.irisshaders.iris;

import net.irisshaders.iris.shaderpack.materialmap.NamespacedId;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** The shader mod's entry class; it names the dimension shader packs are picked for. */
public final class Iris {
    private Iris() {
    }

    /** The id of the dimension the client is in, or null with no level loaded. */
    public static NamespacedId getCurrentDimension() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.f_91073_ == null) {
            return null;
        }
        ResourceLocation id = minecraft.f_91073_.m_46472_().m_135782_();
        return new NamespacedId(id.m_135827_(), id.m_135815_());
    }
}
