/*
 * Draws a fading sphere around the entity during its first 40 ticks of age. A unit sphere is built
 * once per renderer as a position array plus a triangle index list. Each frame, the age sets the
 * shader time and alpha, the pose is lifted and scaled per layer, and each index emits one vertex
 * through the custom render type. Nothing is drawn once the age reaches the lifetime, or when the
 * shader is absent.
 */
package com.renvivel.goeticlegacy.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.renvivel.goeticlegacy.client.render.ModRenderTypes;
import com.renvivel.goeticlegacy.common.entity.ArcaneBarrierEntity;
import com.renvivel.goeticlegacy.registries.ModShaders;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public class ArcaneBarrierRenderer extends EntityRenderer<ArcaneBarrierEntity> {

    /**
     * The mesh has 2 + (STACKS − 1) × SLICES = 3010 vertices and 2 × SLICES × (STACKS − 1) = 6016
     * triangles.
     */
    private static final int SLICES = 64;
    private static final int STACKS = 48;
    private static final float BASE_RADIUS = 2.8F;
    private static final float Y_OFFSET = 0.5F;

    // layerScale, alphaMul, rOff, gOff, bOff
    private static final float[][] LAYERS = {
            // Outer mesh shell
            {1.0f, 1.0f, 0.0f, 0.0f, 0.0f},
    };

    /**
     * Unit-radius positions, three floats per vertex, starting with the top pole; the radius is
     * applied at draw time through the pose.
     */
    private final float[] vertexData;
    private final int[] indices;

    public ArcaneBarrierRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.vertexData = generateSphereVertices(SLICES, STACKS, 1.0f);
        this.indices = generateSphereIndices(SLICES, STACKS);
    }

    @Override
    public void m_7392_(ArcaneBarrierEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {

        int lifetime = 40;
        float age = entity.f_19797_ + partialTick;
        float progress = Math.min(age / lifetime, 1.0f);

        if (progress >= 1.0f) return;

        // Opacity stays full until 40% of the lifetime, then falls linearly to zero: age 28 gives
        // progress 0.7 and alpha 1 − 0.3/0.6 = 0.5.
        float baseAlpha = progress < 0.40f ? 1.0f : 1.0f - (progress - 0.40f) / 0.60f;

        ShaderInstance shader = ModShaders.getArcaneBarrierShader();
        if (shader == null) return;

        // GameTime receives the age in seconds, at 20 ticks per second.
        shader.m_173356_("GameTime").m_5985_(age / 20.0f);
        VertexConsumer consumer = bufferSource.m_6299_(ModRenderTypes.arcaneBarrier());

        poseStack.m_85836_();
        poseStack.m_252880_(0.0f, Y_OFFSET, 0.0f);

        for (float[] layer : LAYERS) {
            float radiusScale = layer[0];
            float alphaMul = layer[1];
            float rOff = layer[2];
            float gOff = layer[3];
            float bOff = layer[4];

            float layerAlpha = Math.min(baseAlpha * alphaMul, 1.0f);
            // Layers that would be nearly invisible are skipped before any uniforms are set.
            if (layerAlpha < 0.01f) continue;

            shader.m_173356_("Alpha").m_5985_(layerAlpha);
            shader.m_173356_("ColorTint").m_5889_(
                    0.4f + rOff, 0.5f + gOff, 1.0f + bOff
            );

            poseStack.m_85836_();
            float scale = BASE_RADIUS * radiusScale;
            poseStack.m_85841_(scale, scale, scale);

            // Indices are expanded in order with one vertex per index, so a shared vertex is
            // emitted again for every triangle that uses it.
            Matrix4f matrix = poseStack.m_85850_().m_252922_();
            for (int idx : indices) {
                int offset = idx * 3;
                consumer.m_252986_(matrix,
                        vertexData[offset],
                        vertexData[offset + 1],
                        vertexData[offset + 2]
                ).m_5752_();
            }

            poseStack.m_85849_();
        }

        poseStack.m_85849_();
    }

    private static float[] generateSphereVertices(int slices, int stacks, float radius) {
        List<Float> verts = new ArrayList<>();
        verts.add(0.0f); verts.add(radius); verts.add(0.0f); // top pole

        for (int j = 1; j < stacks; j++) {
            // Rings run from phi = π/STACKS to (STACKS−1)π/STACKS, so neither pole is repeated; y
            // = cos(phi) puts ring 1 just below the top pole and the last ring just above the
            // bottom one.
            float phi = (float) (j * Math.PI / stacks);
            float sinPhi = (float) Math.sin(phi);
            float cosPhi = (float) Math.cos(phi);
            for (int i = 0; i < slices; i++) {
                float theta = (float) (i * 2.0 * Math.PI / slices);
                verts.add(sinPhi * (float) Math.cos(theta) * radius);
                verts.add(cosPhi * radius);
                verts.add(sinPhi * (float) Math.sin(theta) * radius);
            }
        }

        verts.add(0.0f); verts.add(-radius); verts.add(0.0f); // bottom pole

        float[] result = new float[verts.size()];
        for (int i = 0; i < verts.size(); i++) result[i] = verts.get(i);
        return result;
    }

    private static int[] generateSphereIndices(int slices, int stacks) {
        List<Integer> idxs = new ArrayList<>();
        int northPole = 0;
        int firstRingStart = 1;

        // The top cap makes one triangle per slice, from the pole to each neighbouring pair on
        // ring 1, wrapping with % slices.
        for (int i = 0; i < slices; i++) {
            int a = firstRingStart + i;
            int b = firstRingStart + (i + 1) % slices;
            idxs.add(northPole); idxs.add(b); idxs.add(a);
        }

        // Each of the STACKS − 2 bands between consecutive rings becomes two triangles per slice,
        // a-b-c and b-d-c, which share the diagonal b-c.
        for (int j = 0; j < stacks - 2; j++) {
            int ring = firstRingStart + j * slices;
            int next = ring + slices;
            for (int i = 0; i < slices; i++) {
                int a = ring + i;
                int b = ring + (i + 1) % slices;
                int c = next + i;
                int d = next + (i + 1) % slices;
                idxs.add(a); idxs.add(b); idxs.add(c);
                idxs.add(b); idxs.add(d); idxs.add(c);
            }
        }

        // The bottom pole follows the last of the (stacks - 1) rings
        int southPole = firstRingStart + (stacks - 1) * slices;
        int lastRing = firstRingStart + (stacks - 2) * slices;
        for (int i = 0; i < slices; i++) {
            int a = lastRing + i;
            int b = lastRing + (i + 1) % slices;
            // The bottom cap lists its ring pair in the opposite order to the top cap.
            idxs.add(southPole); idxs.add(a); idxs.add(b);
        }

        int[] result = new int[idxs.size()];
        for (int i = 0; i < idxs.size(); i++) result[i] = idxs.get(i);
        return result;
    }

    @Override
    public ResourceLocation m_5478_(ArcaneBarrierEntity entity) {
        return null;
    }
}
