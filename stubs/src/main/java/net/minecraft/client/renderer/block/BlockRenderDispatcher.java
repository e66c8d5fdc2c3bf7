// Stand-in for net.minecraft.client.renderer.block.BlockRenderDispatcher (host/library type; only what the mod uses).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** The model of each block state, and drawing single blocks with it. */
public class BlockRenderDispatcher {
    private final ModelManager modelManager;
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();
    private final Map<BlockState, BakedModel> blockModels = new ConcurrentHashMap<>();

    public BlockRenderDispatcher(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public void registerBlockModel(BlockState state, BakedModel model) {
        blockModels.put(state, model);
    }

    public BakedModel m_110910_(BlockState state) {
        // Only states given to registerBlockModel have models here; every other state gets the
        // missing model. The game reads each state's model from the model manager's block shaper.
        return blockModels.getOrDefault(state, modelManager.m_119409_());
    }

    public BakedModel getBlockModel(BlockState state) {
        return m_110910_(state);
    }

    public ModelBlockRenderer m_110937_() {
        return modelRenderer;
    }

    /** Emits the state's model quads for one layer (neighbour-face culling is not applied). */
    public void renderBatched(BlockState state, BlockPos pos, BlockGetter level, PoseStack poseStack,
                              VertexConsumer consumer, boolean checkSides, RandomSource random, ModelData data,
                              RenderType renderType) {
        // The light is always full bright with no overlay, and pos, level and random are ignored.
        // The game lights the block from the level at pos.
        modelRenderer.renderModel(poseStack.m_85850_(), consumer, state, m_110910_(state), 1.0F, 1.0F, 1.0F,
                LightTexture.FULL_BRIGHT, OverlayTexture.f_118083_, data, renderType);
    }

    public void m_110912_(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int light, int overlay) {
        renderSingleBlock(state, poseStack, buffers, light, overlay, ModelData.EMPTY, null);
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int light,
                                  int overlay, ModelData data, RenderType renderType) {
        RenderType type = renderType == null ? ItemBlockRenderTypes.m_109282_(state) : renderType;
        // The colour is always white here, while the game tints the block by its registered block
        // colours.
        modelRenderer.renderModel(poseStack.m_85850_(), buffers.m_6299_(type), state, m_110910_(state), 1.0F, 1.0F,
                1.0F, light, overlay, data, type);
    }
}
