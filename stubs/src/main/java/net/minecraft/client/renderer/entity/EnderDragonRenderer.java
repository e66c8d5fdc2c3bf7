// Stand-in for net.minecraft.client.renderer.entity.EnderDragonRenderer (host/library type; only what the game calls).
package net.minecraft.client.renderer.entity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

/** Draws the ender dragon with its texture; the stand-in has no dragon model, so nothing of its own is drawn. */
public class EnderDragonRenderer extends EntityRenderer<EnderDragon> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("textures/entity/enderdragon/dragon.png");

    public EnderDragonRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public ResourceLocation m_5478_(EnderDragon dragon) {
        return TEXTURE;
    }
}
