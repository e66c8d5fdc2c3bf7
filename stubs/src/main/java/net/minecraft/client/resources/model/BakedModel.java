// Stand-in for net.minecraft.client.resources.model.BakedModel (host/library type; only what the mod uses).
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** A baked model: its quads by side and its flags, plus Forge's defaults for passes and transforms. */
public interface BakedModel {
    List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource random);

    boolean m_7541_();

    boolean m_7539_();

    boolean m_7547_();

    boolean m_7521_();

    TextureAtlasSprite m_6160_();

    ItemTransforms m_7442_();

    ItemOverrides m_7343_();

    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                                     RenderType renderType) {
        return m_213637_(state, side, random);
    }

    default List<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return List.of(ItemBlockRenderTypes.m_109282_(state));
    }

    default ModelData getModelData(BlockGetter level, BlockPos pos, BlockState state, ModelData data) {
        return data;
    }

    default ItemTransforms getTransforms() {
        return m_7442_();
    }

    default TextureAtlasSprite getParticleIcon() {
        return m_6160_();
    }

    default TextureAtlasSprite getParticleIcon(ModelData data) {
        return m_6160_();
    }

    default List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
        return List.of(this);
    }

    /**
     * This stub ignores the stack and chooses between two fixed sheet types by the fabulous flag
     * alone, whereas Forge's default derives the type from the stack and uses the block's own
     * render layer for block items.
     */
    default List<RenderType> getRenderTypes(ItemStack stack, boolean fabulous) {
        return List.of(fabulous ? Sheets.m_110792_() : Sheets.m_110791_());
    }

    default BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean leftHand) {
        getTransforms().getTransform(context).m_111763_(leftHand, poseStack);
        return this;
    }
}
