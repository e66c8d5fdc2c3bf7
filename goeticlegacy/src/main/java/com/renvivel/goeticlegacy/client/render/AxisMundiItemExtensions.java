/*
 * Hands the client one AxisMundiItemRenderer, built on the first getCustomRenderer call and kept
 * in a static field, so every instance of this class returns the same renderer.
 */
package com.renvivel.goeticlegacy.client.render;

import com.Polarice3.Goety.common.items.magic.DarkWand;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Supplies the cached Axis Mundi item renderer.
 */
@OnlyIn(Dist.CLIENT)
public final class AxisMundiItemExtensions extends DarkWand.DarkWandClient {
    private static BlockEntityWithoutLevelRenderer renderer;

    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        if (renderer == null) renderer = new AxisMundiItemRenderer();
        return renderer;
    }
}
