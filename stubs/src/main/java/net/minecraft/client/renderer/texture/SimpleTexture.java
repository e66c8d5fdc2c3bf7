// Stand-in for net.minecraft.client.renderer.texture.SimpleTexture (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A texture loaded from a resource file, by its location. */
public class SimpleTexture extends AbstractTexture {
    protected final ResourceLocation f_118129_;

    public SimpleTexture(ResourceLocation location) {
        this.f_118129_ = location;
    }
}
