// Stand-in for Forge's net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions (host type; client textures of a fluid type).
package net.minecraftforge.client.extensions.common;

import net.minecraft.resources.ResourceLocation;

public interface IClientFluidTypeExtensions {
    default ResourceLocation getStillTexture() {
        return null;
    }

    default ResourceLocation getFlowingTexture() {
        return null;
    }
}
