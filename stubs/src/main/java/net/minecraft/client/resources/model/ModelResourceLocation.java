// Stand-in for net.minecraft.client.resources.model.ModelResourceLocation (host/library type; only what the mod uses).
package net.minecraft.client.resources.model;

import net.minecraft.resources.ResourceLocation;

/** A model id: a resource location plus a variant ("inventory" for item models). */
public class ModelResourceLocation extends ResourceLocation {
    private final String variant;

    public ModelResourceLocation(ResourceLocation location, String variant) {
        super(location.m_135827_(), location.m_135815_());
        this.variant = variant;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ModelResourceLocation location && super.equals(other) && variant.equals(location.variant);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + variant.hashCode();
    }

    @Override
    public String toString() {
        return super.toString() + "#" + variant;
    }
}
