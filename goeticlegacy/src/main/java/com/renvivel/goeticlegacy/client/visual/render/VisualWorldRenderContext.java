/*
 * Holds the projection matrix, frustum and camera coordinates that world effects render against,
 * and from builds one from a camera's position.
 */
package com.renvivel.goeticlegacy.client.visual.render;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Projection, frustum and camera position used when rendering world effects. */
public record VisualWorldRenderContext(Matrix4f projection, Frustum frustum, double cameraX, double cameraY, double cameraZ) {
    public static VisualWorldRenderContext from(Matrix4f projection, Frustum frustum, Camera camera) {
        // The camera's Vec3 is unpacked into three doubles so the record holds plain coordinates.
        Vec3 position = camera.m_90583_();
        return new VisualWorldRenderContext(projection, frustum, position.f_82479_, position.f_82480_, position.f_82481_);
    }
}
