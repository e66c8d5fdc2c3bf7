/*
 * Defines tinted texture layers for wind ribbons and writes ribbon vertex lists into a
 * VertexConsumer. Vertex lists are read four at a time as quads. emit splits each quad into two
 * triangles for the mod's ribbon buffer. emitWorld writes each quad's four corners with an
 * overlay, fixed packed light and a computed face normal for the world-style buffer. In both paths
 * the color comes from the layer, and alpha is the vertex alpha multiplied by the layer opacity.
 */
package com.renvivel.goeticlegacy.client.visual.runtime;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

final class GalesWakeRibbonMaterial {
    record Layer(
            ResourceLocation texture,
            float red,
            float green,
            float blue,
            float opacity,
            boolean additive) {
    }

    static final List<Layer> LAYERS =
            List.of(
                    layer("slash_wind_soft", 0.36F, 0.88F, 0.72F, 0.68F),
                    layer("slash_wind_core", 0.84F, 1.0F, 0.94F, 1.0F));
    /**
     * Corners 0,1,2 and 0,2,3 split a quad along its 0–2 diagonal, so each group of four vertices
     * must run around the quad in winding order.
     */
    private static final int[] TRIANGLES = {0, 1, 2, 0, 2, 3};

    /**
     * Shorthand for a non-additive layer.
     */
    static Layer layer(String name, float red, float green, float blue, float alpha) {
        return layer(name, red, green, blue, alpha, false);
    }

    static Layer layer(
            String name,
            float red,
            float green,
            float blue,
            float alpha,
            boolean additive) {
        // The texture path is built from the name, so "slash_wind_core" resolves to
        // goeticlegacy:textures/visual/vfx/slash_wind_core.png.
        return new Layer(
                ResourceLocation.fromNamespaceAndPath(
                        "goeticlegacy", "textures/visual/vfx/" + name + ".png"),
                red,
                green,
                blue,
                alpha,
                additive);
    }

    /**
     * vertices.size() must be a multiple of four, because quad + 3 is read for every quad that is
     * started; each quad becomes six vertices.
     */
    static void emit(VertexConsumer consumer, Matrix4f pose, List<GalesWakeFirstPersonRibbon.Vertex> vertices, Layer layer) {
        for (int quad = 0; quad < vertices.size(); quad += 4)
            for (int triangle : TRIANGLES) {
                GalesWakeFirstPersonRibbon.Vertex vertex = vertices.get(quad + triangle);
                Vector3f position = vertex.position();
                consumer.m_252986_(pose, position.x, position.y, position.z)
                        .m_7421_(vertex.u(), vertex.v())
                        .m_85950_(layer.red, layer.green, layer.blue, vertex.alpha() * layer.opacity)
                        .m_5752_();
            }
    }

    static void emitWorld(VertexConsumer consumer, Matrix4f pose, List<GalesWakeFirstPersonRibbon.Vertex> vertices, Layer layer) {
        // The normal matrix is derived from the same pose, so face normals are transformed
        // consistently with the positions.
        Matrix3f normalMatrix = pose.normal(new Matrix3f());
        for (int quad = 0; quad < vertices.size(); quad += 4) {
            Vector3f edge = new Vector3f(vertices.get(quad + 1).position()).sub(vertices.get(quad).position());
            Vector3f diagonal = new Vector3f(vertices.get(quad + 3).position()).sub(vertices.get(quad).position());
            // The face normal is the cross product of edge 0→1 and edge 0→3. A collapsed quad,
            // with squared length under 1e-8, gets straight up instead, so normalize is never
            // applied to a zero vector.
            Vector3f normal = edge.cross(diagonal);
            if (normal.lengthSquared() < 1.0e-8F) normal.set(0.0F, 1.0F, 0.0F);
            else normal.normalize();
            for (int corner = 0; corner < 4; corner++) {
                GalesWakeFirstPersonRibbon.Vertex vertex = vertices.get(quad + corner);
                Vector3f position = vertex.position();
                // 15728880 is full-bright packed light
                consumer.m_252986_(pose, position.x, position.y, position.z)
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
