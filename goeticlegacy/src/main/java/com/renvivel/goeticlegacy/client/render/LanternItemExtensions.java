/*
 * Holds one extensions object per lantern type, each wrapping a factory for that lantern's item
 * renderer. getCustomRenderer runs the factory on the first call and then keeps returning the
 * cached renderer, so each lantern renderer is created once and only on demand.
 */
package com.renvivel.goeticlegacy.client.render;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.function.Supplier;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Client item extensions that lazily create and cache the lantern item renderers.
 */
@OnlyIn(Dist.CLIENT)
public final class LanternItemExtensions implements IClientItemExtensions {
    /**
     * Dispatcher and model set come from ClientDistUtil when the factory first runs, not at class
     * load.
     */
    public static final LanternItemExtensions CURSED_METAL =
            new LanternItemExtensions(() -> new CursedMetalLanternItemRenderer(
                    ClientDistUtil.getBlockEntityRenderDispatcher(), ClientDistUtil.getEntityModelSet()));

    public static final LanternItemExtensions DARK_ALLOY =
            new LanternItemExtensions(() -> new DarkAlloyLanternItemRenderer(
                    ClientDistUtil.getBlockEntityRenderDispatcher(), ClientDistUtil.getEntityModelSet()));

    public static final LanternItemExtensions NEROTIC =
            new LanternItemExtensions(() -> new NeroticLanternItemRenderer(
                    ClientDistUtil.getBlockEntityRenderDispatcher(), ClientDistUtil.getEntityModelSet()));

    /**
     * Run at most once per instance; its result is stored in renderer.
     */
    private final Supplier<BlockEntityWithoutLevelRenderer> factory;
    private BlockEntityWithoutLevelRenderer renderer;

    private LanternItemExtensions(Supplier<BlockEntityWithoutLevelRenderer> factory) {
        this.factory = factory;
    }

    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // The null check makes creation lazy; later calls return the same object.
        if (renderer == null) renderer = factory.get();
        return renderer;
    }
}
