/*
 * Renders one block state through Minecraft's block renderer. With flow off it writes to the
 * caller's buffers. With flow on, every requested render type is sent to a single
 * GeomancyBodyMaterial buffer built on the amethyst texture with the FLOW state, wrapped in a
 * FlowUvConsumer. For each quad the wrapper reads that quad's sprite bounds and rescales its UVs
 * from atlas space to 0..1, so they address the standalone amethyst texture rather than the atlas.
 */
package com.renvivel.goeticlegacy.client.axis.gravity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.geomancy.GeomancyBodyMaterial;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.model.data.ModelData;

/** Renders a block through vanilla's block renderer, optionally with the flowing crystal material. */
public final class AxisCrystalSlamMaterial {
    private static final GeomancyBodyMaterial.State FLOW = new GeomancyBodyMaterial.State(false, false, true);
    private static final ResourceLocation OPAQUE = ResourceLocation.fromNamespaceAndPath("minecraft",
            "textures/block/amethyst_block.png");

    private AxisCrystalSlamMaterial() {}

    public static void block(BlockState state, PoseStack pose, MultiBufferSource buffers, int light,
                             boolean flow) {
        // The requested render type is ignored, and each request builds a fresh wrapper around a
        // fresh material buffer.
        MultiBufferSource material = flow ? requested -> new FlowUvConsumer(GeomancyBodyMaterial.buffer(
                buffers, RenderType.m_110446_(OPAQUE), OPAQUE, FLOW, false)) : buffers;
        Minecraft.m_91087_().m_91289_().renderSingleBlock(state, pose, material, light,
                OverlayTexture.f_118083_, ModelData.EMPTY, null);
    }

    /** Remaps atlas U/V to sprite-local 0..1 coordinates for the static source texture. */
    static final class FlowUvConsumer implements VertexConsumer {
        private final VertexConsumer target;
        /**
         * The 0..1 defaults make the remap an identity outside a quad, so plain vertex calls pass
         * UVs through unchanged.
         */
        private float minU, maxU = 1.0F, minV, maxV = 1.0F;

        FlowUvConsumer(VertexConsumer target) {
            this.target = target;
        }

        void bounds(float minU, float maxU, float minV, float maxV) {
            this.minU = minU;
            this.maxU = maxU;
            this.minV = minV;
            this.maxV = maxV;
        }

        @Override
        public void m_85995_(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float red, float green,
                              float blue, int[] light, int overlay, boolean color) {
            TextureAtlasSprite sprite = quad.m_173410_();
            // Bounds are set before the default quad path runs, since that path feeds each
            // vertex's atlas UV through m_7421_ below.
            bounds(sprite.m_118409_(), sprite.m_118410_(), sprite.m_118411_(), sprite.m_118412_());
            // The finally block restores identity bounds even if the delegate throws, so later
            // non-quad vertices are not remapped with stale bounds.
            try { VertexConsumer.super.m_85995_(pose, quad, brightness, red, green, blue, light, overlay, color); }
            finally { bounds(0F, 1F, 0F, 1F); }
        }

        /**
         * These methods forward to the target but return this wrapper, so chained calls keep going
         * through the UV remap.
         */
        @Override public VertexConsumer m_5483_(double x, double y, double z) { target.m_5483_(x, y, z); return this; }
        @Override public VertexConsumer m_6122_(int r, int g, int b, int a) { target.m_6122_(r, g, b, a); return this; }
        @Override public VertexConsumer m_7421_(float u, float v) {
            // For a sprite spanning U 0.25..0.5, atlas u 0.375 becomes 0.5. The 1.0E-8 floor
            // avoids dividing by zero for a zero-width sprite.
            target.m_7421_((u - minU) / Math.max(1.0E-8F, maxU - minU),
                    (v - minV) / Math.max(1.0E-8F, maxV - minV));
            return this;
        }
        @Override public VertexConsumer m_7122_(int u, int v) { target.m_7122_(u, v); return this; }
        @Override public VertexConsumer m_7120_(int u, int v) { target.m_7120_(u, v); return this; }
        @Override public VertexConsumer m_5601_(float x, float y, float z) { target.m_5601_(x, y, z); return this; }
        @Override public void m_5752_() { target.m_5752_(); }
        @Override public void m_7404_(int r, int g, int b, int a) { target.m_7404_(r, g, b, a); }
        @Override public void m_141991_() { target.m_141991_(); }
    }
}
