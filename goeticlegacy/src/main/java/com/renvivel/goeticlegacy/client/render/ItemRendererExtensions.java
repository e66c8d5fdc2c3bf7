/*
 * Provides fixed client item extensions, each holding a factory for one item renderer. A constant
 * creates its renderer on the first getCustomRenderer call and returns that same object
 * afterwards, so each renderer is built once per constant and only when asked for.
 */
package com.renvivel.goeticlegacy.client.render;

import com.renvivel.goeticlegacy.client.util.ClientDistUtil;

import java.util.function.Supplier;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Lightweight client item extensions for assets that only need a cached
 * {@link BlockEntityWithoutLevelRenderer}.
 */
@OnlyIn(Dist.CLIENT)
public final class ItemRendererExtensions implements IClientItemExtensions {
    public static final ItemRendererExtensions MYRIAD_TESSERACT =
            new ItemRendererExtensions(MyriadTesseractItemRenderer::new);

    /**
     * The dispatcher and model set are read from ClientDistUtil when the factory runs, not when
     * this class loads.
     */
    public static final ItemRendererExtensions WILD_BIOME_STAFF =
            new ItemRendererExtensions(() -> new WildBiomeStaffRenderer(
                    ClientDistUtil.getBlockEntityRenderDispatcher(),
                    ClientDistUtil.getEntityModelSet()));

    public static final ItemRendererExtensions WIND_UMBRELLA =
            new ItemRendererExtensions(() -> new WindUmbrellaItemRenderer(
                    ClientDistUtil.getBlockEntityRenderDispatcher(),
                    ClientDistUtil.getEntityModelSet()));

    public static final ItemRendererExtensions VOID_SHAPING_STAFF =
            new ItemRendererExtensions(() -> new VoidShapingStaffRenderer(
                    ClientDistUtil.getBlockEntityRenderDispatcher(),
                    ClientDistUtil.getEntityModelSet()));

    /**
     * Called at most once per instance, because the result is cached below.
     */
    private final Supplier<BlockEntityWithoutLevelRenderer> factory;
    /**
     * Null until the first getCustomRenderer call; each constant keeps its own cache.
     */
    private BlockEntityWithoutLevelRenderer renderer;

    private ItemRendererExtensions(Supplier<BlockEntityWithoutLevelRenderer> factory) {
        this.factory = factory;
    }

    @Override
    public BlockEntityWithoutLevelRenderer getCustomRenderer() {
        if (renderer == null) renderer = factory.get();
        return renderer;
    }
}
