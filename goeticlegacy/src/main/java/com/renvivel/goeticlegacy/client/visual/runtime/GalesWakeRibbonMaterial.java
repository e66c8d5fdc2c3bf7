/*
 * Describes a ribbon layer as a texture under textures/visual/vfx plus colour multipliers, opacity
 * and an additive flag, can remix that colour for enchanted use, and writes four-vertex quads from
 * a vertex list into a VertexConsumer. emit splits each quad into two triangles carrying position,
 * uv and colour only. emitWorld writes the quad as is, adding overlay, a fixed light value and a
 * face normal.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Shared ribbon material for Authored Slash meshes. */
final class GalesWakeRibbonMaterial {
    record Layer(ResourceLocation texture, float red, float green, float blue, float opacity, boolean additive) {}

    static final java.util.List<Layer> LAYERS = java.util.List.of(
            layer("slash_wind_soft", 0.36F, 0.88F, 0.72F, 0.68F),
            layer("slash_wind_core", 0.84F, 1F, 0.94F, 1F));
    /**
     * Splits quad corners 0-1-2-3 into triangles 0,1,2 and 0,2,3, so vertex lists must come in
     * multiples of four.
     */
    private static final int[] TRIANGLES = {0, 1, 2, 0, 2, 3};

    static Layer layer(String name, float r, float g, float b, float a) {
        return layer(name, r, g, b, a, false);
    }

    static Layer layer(String name, float r, float g, float b, float a, boolean additive) {
        return new Layer(ResourceLocation.fromNamespaceAndPath("goeticlegacy",
                "textures/visual/vfx/" + name + ".png"), r, g, b, a, additive);
    }

    /**
     * Mixes channels and clamps them; white (1, 1, 1) becomes red 1.1 clamped to 1, green 0.28 and
     * blue 1.3 clamped to 1.
     */
    static Layer palette(Layer layer, boolean enchanted) {
        if (!enchanted) return layer;
        float red = clamp(layer.red * 0.55F + layer.blue * 0.55F);
        float green = clamp(layer.green * 0.2F + layer.red * 0.08F);
        float blue = clamp(layer.blue * 0.65F + layer.green * 0.65F);
        return new Layer(layer.texture, red, green, blue, layer.opacity, layer.additive);
    }

    private static float clamp(float value) {
        return Math.max(0F, Math.min(1F, value));
    }

    static void emit(VertexConsumer consumer, Matrix4f pose,
            List<GalesWakeFirstPersonRibbon.Vertex> vertices, Layer layer) {
        for (int i = 0; i < vertices.size(); i += 4) {
            for (int offset : TRIANGLES) {
                GalesWakeFirstPersonRibbon.Vertex vertex = vertices.get(i + offset);
                Vector3f p = vertex.position();
                // Colour comes from the layer, while alpha is the vertex alpha times the layer
                // opacity.
                consumer.m_252986_(pose, p.x, p.y, p.z)
                        .m_7421_(vertex.u(), vertex.v())
                        .m_85950_(layer.red, layer.green, layer.blue, vertex.alpha() * layer.opacity)
                        .m_5752_();
            }
        }
    }

    static void emitWorld(VertexConsumer consumer, Matrix4f pose,
            List<GalesWakeFirstPersonRibbon.Vertex> vertices, Layer layer) {
        // Normal matrix from the pose, so face normals follow the same transform as positions.
        Matrix3f normalMatrix = pose.normal(new Matrix3f());
        for (int i = 0; i < vertices.size(); i += 4) {
            // Face normal from the cross product of edges 0→1 and 0→3, shared by all four corners;
            // a degenerate quad falls back to +y.
            Vector3f edge = new Vector3f(vertices.get(i + 1).position()).sub(vertices.get(i).position());
            Vector3f span = new Vector3f(vertices.get(i + 3).position()).sub(vertices.get(i).position());
            Vector3f normal = edge.cross(span);
            if (normal.lengthSquared() < 0.00000001F) normal.set(0F, 1F, 0F);
            else normal.normalize();
            for (int offset = 0; offset < 4; offset++) {
                GalesWakeFirstPersonRibbon.Vertex vertex = vertices.get(i + offset);
                Vector3f point = vertex.position();
                consumer.m_252986_(pose, point.x, point.y, point.z)
                        .m_85950_(layer.red, layer.green, layer.blue, vertex.alpha() * layer.opacity)
                        .m_7421_(vertex.u(), vertex.v())
                        .m_86008_(OverlayTexture.f_118083_)
                        .m_85969_(15728880)
                        .m_252939_(normalMatrix, normal.x, normal.y, normal.z)
                        .m_5752_();
            }
        }
    }
}
