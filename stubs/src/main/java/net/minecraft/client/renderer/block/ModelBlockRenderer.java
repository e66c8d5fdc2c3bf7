// Stand-in for net.minecraft.client.renderer.block.ModelBlockRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Emits the quads of a block model, tinted by the given colour. */
public class ModelBlockRenderer {
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
                            float red, float green, float blue, int light, int overlay, ModelData data,
                            RenderType renderType) {
        RandomSource random = RandomSource.m_216327_();
        for (Direction direction : Direction.values()) {
            emit(pose, consumer, model.m_213637_(state, direction, random), red, green, blue, light, overlay);
        }
        emit(pose, consumer, model.m_213637_(state, null, random), red, green, blue, light, overlay);
    }

    private static void emit(PoseStack.Pose pose, VertexConsumer consumer, java.util.List<BakedQuad> quads, float red,
                             float green, float blue, int light, int overlay) {
        for (BakedQuad quad : quads) {
            // Every quad takes red, green and blue here. The game's renderer tints only quads that
            // have a tint index and draws the rest white.
            consumer.m_85995_(pose, quad, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, red, green, blue,
                    new int[] {light, light, light, light}, overlay, false);
        }
    }
}
