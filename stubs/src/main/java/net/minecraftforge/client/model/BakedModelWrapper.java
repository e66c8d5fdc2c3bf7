// Stand-in for Forge's net.minecraftforge.client.model.BakedModelWrapper (host type; a baked model that hands every call to the one it wraps).
package net.minecraftforge.client.model;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Forge's wrapper also hands on the ModelData and RenderType forms of getQuads and its other
 * extension methods; this one hands on only the calls overridden below.
 */
public abstract class BakedModelWrapper<T extends BakedModel> implements BakedModel {
    protected final T originalModel;

    public BakedModelWrapper(T originalModel) {
        this.originalModel = originalModel;
    }

    /** getQuads */
    @Override
    public List<BakedQuad> m_213637_(BlockState state, Direction side, RandomSource rand) {
        return originalModel.m_213637_(state, side, rand);
    }

    /** useAmbientOcclusion */
    @Override
    public boolean m_7541_() {
        return originalModel.m_7541_();
    }

    /** isGui3d */
    @Override
    public boolean m_7539_() {
        return originalModel.m_7539_();
    }

    /** usesBlockLight */
    @Override
    public boolean m_7547_() {
        return originalModel.m_7547_();
    }

    /** isCustomRenderer */
    @Override
    public boolean m_7521_() {
        return originalModel.m_7521_();
    }

    /** getParticleIcon */
    @Override
    public TextureAtlasSprite m_6160_() {
        return originalModel.m_6160_();
    }

    /** getTransforms */
    @Override
    public ItemTransforms m_7442_() {
        return originalModel.m_7442_();
    }

    /** getOverrides */
    @Override
    public ItemOverrides m_7343_() {
        return originalModel.m_7343_();
    }

    @Override
    public BakedModel applyTransform(ItemDisplayContext cameraTransformType, PoseStack poseStack, boolean applyLeftHandTransform) {
        return originalModel.applyTransform(cameraTransformType, poseStack, applyLeftHandTransform);
    }

    @Override
    public List<RenderType> getRenderTypes(ItemStack itemStack, boolean fabulous) {
        return originalModel.getRenderTypes(itemStack, fabulous);
    }
}
