/*
 * Draws a fading sphere around the barrier entity, driven by a shader, for the first 40 ticks of
 * its life. The constructor builds a unit sphere once, as a flat xyz vertex array plus a triangle
 * index list. Each frame the draw method lifts that mesh by Y_OFFSET, scales it by BASE_RADIUS,
 * sets the shader's GameTime, Alpha and ColorTint uniforms, then emits each indexed vertex
 * position. Each LAYERS row gives one pass, so more rows would add concentric shells without
 * changing the draw loop.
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
     * With 64 slices and 48 stacks the mesh has 2 + 47 * 64 = 3010 vertices and 64 + 46 * 128 + 64
     * = 6016 triangles, which is 18048 indices.
     */
    private static final int SLICES = 64;
    private static final int STACKS = 48;
    private static final float BASE_RADIUS = 2.8f;
    private static final float Y_OFFSET = 0.5f;

    /**
     * The draw loop reads each row by position, so every row must hold at least five values; the
     * colour offsets are added to the base tint 0.4, 0.5, 1.0.
     */
    private static final float[][] LAYERS = {
            //  scale, alphaMul, rOff,   gOff,    bOff
            {  1.000f, 1.00f,    0.00f,  0.00f,  0.00f },   // 球面基体
    };

    /**
     * The mesh is built at radius 1 so the per-frame scale sets its world size; vertex k sits at
     * entries 3k to 3k + 2, which the draw loop reaches through idx * 3.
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

        float lifetime = 40.0f;
        float age = entity.f_19797_ + partialTick;
        // This is the fraction of a fixed 40-tick life, and partialTick smooths it between ticks;
        // at age 40 or more nothing is drawn.
        float progress = Math.min(age / lifetime, 1.0f);
        if (progress >= 1.0f) return;

        // Alpha stays 1 for the first 40 percent (16 ticks), then falls linearly to 0; for
        // example, age 28 gives progress 0.7 and alpha 1 - 0.3 / 0.6 = 0.5.
        float baseAlpha = progress < 0.4f ? 1.0f : 1.0f - (progress - 0.4f) / 0.6f;

        ShaderInstance shader = ModShaders.getArcaneBarrierShader();
        // The early return comes before any pose is pushed, so the pose stack stays balanced when
        // the shader is not loaded.
        if (shader == null) return;

        // The uniform gets the age in seconds, at 20 ticks per second.
        shader.m_173356_("GameTime").m_5985_(age / 20.0f);

        VertexConsumer consumer = bufferSource.m_6299_(ModRenderTypes.arcaneBarrier());

        poseStack.m_85836_();
        poseStack.m_252880_(0.0f, Y_OFFSET, 0.0f);

        for (float[] layer : LAYERS) {
            float radiusScale = layer[0];
            float alphaMul    = layer[1];
            float rOff        = layer[2];
            float gOff        = layer[3];
            float bOff        = layer[4];

            // The clamp matters because a multiplier above 1 could push alpha past 1; shells that
            // are almost invisible are skipped.
            float layerAlpha = Math.min(baseAlpha * alphaMul, 1.0f);
            if (layerAlpha < 0.01f) continue;

            shader.m_173356_("Alpha").m_5985_(layerAlpha);
            shader.m_173356_("ColorTint").m_5889_(0.4f + rOff, 0.5f + gOff, 1.0f + bOff);

            // This inner push lets each shell scale on its own; its pop restores the translation
            // that the outer push set up.
            poseStack.m_85836_();
            float scale = BASE_RADIUS * radiusScale;
            poseStack.m_85841_(scale, scale, scale);

            Matrix4f matrix = poseStack.m_85850_().m_252922_();

            // Indices come in triples, one triangle each, and only a position is written before
            // each vertex is ended.
            for (int idx : indices) {
                int offset = idx * 3;
                consumer.m_252986_(matrix,
                        vertexData[offset],
                        vertexData[offset + 1],
                        vertexData[offset + 2]).m_5752_();
            }

            poseStack.m_85849_();
        }

        poseStack.m_85849_();
    }

    private static float[] generateSphereVertices(int slices, int stacks, float radius) {
        List<Float> verts = new ArrayList<>();
        verts.add(0f); verts.add(radius); verts.add(0f);

        // Rings j = 1 to stacks - 1 run from near the north pole (phi near 0, y near +radius)
        // towards the south; the two poles are added as single vertices, so no ring collapses to a
        // point.
        for (int j = 1; j < stacks; j++) {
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

        verts.add(0f); verts.add(-radius); verts.add(0f);

        float[] result = new float[verts.size()];
        for (int i = 0; i < verts.size(); i++) result[i] = verts.get(i);
        return result;
    }

    private static int[] generateSphereIndices(int slices, int stacks) {
        List<Integer> idxs = new ArrayList<>();
        int northPole = 0;
        int firstRingStart = 1;

        // The north cap has one triangle per slice joining the pole to two neighbouring first-ring
        // vertices; the modulo wraps slice 63 back to 0, which closes the seam.
        for (int i = 0; i < slices; i++) {
            int a = firstRingStart + i;
            int b = firstRingStart + (i + 1) % slices;
            idxs.add(northPole); idxs.add(b); idxs.add(a);
        }

        // The stacks - 1 rings leave stacks - 2 bands between them; each quad, with a-b above c-d,
        // splits into two triangles.
        for (int j = 0; j < stacks - 2; j++) {
            int ring = firstRingStart + j * slices;
            int next = ring + slices;
            for (int i = 0; i < slices; i++) {
                int a = ring + i, b = ring + (i + 1) % slices;
                int c = next + i, d = next + (i + 1) % slices;
                idxs.add(a); idxs.add(b); idxs.add(c);
                idxs.add(b); idxs.add(d); idxs.add(c);
            }
        }

        // The south pole follows the last of the (stacks - 1) rings
        int southPole = firstRingStart + (stacks - 1) * slices;
        int lastRing = firstRingStart + (stacks - 2) * slices;
        for (int i = 0; i < slices; i++) {
            int a = lastRing + i;
            int b = lastRing + (i + 1) % slices;
            // The ring pair is listed in the opposite order to the north cap, so the mirrored cap
            // keeps the same winding when seen from outside.
            idxs.add(southPole); idxs.add(a); idxs.add(b);
        }

        int[] result = new int[idxs.size()];
        for (int i = 0; i < idxs.size(); i++) result[i] = idxs.get(i);
        return result;
    }

    @Override
    public ResourceLocation m_5478_(ArcaneBarrierEntity entity) {
        // No texture is given; the draw method above never asks for one.
        return null;
    }
}
