// Stand-in for net.minecraft.client.renderer.entity.SpectralArrowRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.projectile.SpectralArrow;

/**
 * Draws nothing here, since its base classes leave rendering empty, unlike the game, which draws
 * the arrow.
 */
public class SpectralArrowRenderer extends ArrowRenderer<SpectralArrow> {
    public static final ResourceLocation f_116134_ =
            ResourceLocation.fromNamespaceAndPath("minecraft", "textures/entity/projectiles/spectral_arrow.png");

    public SpectralArrowRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(SpectralArrow entity) {
        return f_116134_;
    }
}
