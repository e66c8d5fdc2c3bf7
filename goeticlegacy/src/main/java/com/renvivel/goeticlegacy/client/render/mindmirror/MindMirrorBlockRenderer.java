package com.renvivel.goeticlegacy.client.render.mindmirror;

import com.mojang.blaze3d.vertex.PoseStack;
import com.renvivel.goeticlegacy.common.block.entity.MindMirrorBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * Block entity renderer for the Mind Mirror block.
 * <p>
 * Currently draws nothing.
 */
public class MindMirrorBlockRenderer implements BlockEntityRenderer<MindMirrorBlockEntity> {

    public MindMirrorBlockRenderer(BlockEntityRendererProvider.Context context) {
        // No models or sprites to load.
    }

    @Override
    public void m_6922_(MindMirrorBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int light, int overlay) {
        // Intentionally empty: the block has no extra rendering.
    }

    @Override
    public int m_142163_() {
        // Allows viewing from up to 64 blocks away.
        return 64;
    }

    @Override
    public boolean m_5932_(MindMirrorBlockEntity be) {
        // With false here, the renderer is culled normally when the block is off screen.
        return false;
    }
}
