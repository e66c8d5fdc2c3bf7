// Stand-in for net.minecraft.client.resources.model.Material (host/library type; only what the mod uses).
package net.minecraft.client.resources.model;

import java.util.Objects;
import net.minecraft.resources.ResourceLocation;

/** A texture on an atlas. */
public class Material {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation texture;

    public Material(ResourceLocation atlasLocation, ResourceLocation texture) {
        this.atlasLocation = atlasLocation;
        this.texture = texture;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Material material && atlasLocation.equals(material.atlasLocation)
                && texture.equals(material.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(atlasLocation, texture);
    }
}
