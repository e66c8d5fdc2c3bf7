// Stand-in for net.minecraft.client.renderer.ItemBlockRenderTypes (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

/** The chunk render layer of each block and fluid (solid unless set). */
public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> BLOCKS = new ConcurrentHashMap<>();
    private static final Map<Fluid, RenderType> FLUIDS = new ConcurrentHashMap<>();

    public static void setRenderLayer(Block block, RenderType type) {
        BLOCKS.put(block, type);
    }

    public static void setRenderLayer(Fluid fluid, RenderType type) {
        FLUIDS.put(fluid, type);
    }

    /** Host: the render layers set, by block. */
    public static Map<Block, RenderType> getBlockLayers() {
        return Collections.unmodifiableMap(BLOCKS);
    }

    /** Host: the render layers set, by fluid. */
    public static Map<Fluid, RenderType> getFluidLayers() {
        return Collections.unmodifiableMap(FLUIDS);
    }

    public static RenderType m_109282_(BlockState state) {
        return BLOCKS.getOrDefault(state.m_60734_(), RenderType.m_110451_());
    }
}
