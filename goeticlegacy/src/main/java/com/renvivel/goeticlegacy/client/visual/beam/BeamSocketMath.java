/*
 * Maps a clip-space point back to a world position at a chosen distance in front of the camera. It
 * returns null instead of a position whenever a depth, w or intermediate value is non-finite,
 * degenerate or behind the camera.
 */
package com.renvivel.goeticlegacy.client.visual.beam;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

final class BeamSocketMath {
    private BeamSocketMath() {
    }

    static Vec3 unproject(Vector4f clip, float viewDepth, Matrix4f projectionInverse, Matrix4f modelViewInverse, Vec3 cameraPosition) {
        if (!Float.isFinite(viewDepth) || viewDepth <= 0.00001F
                || !Float.isFinite(clip.w) || clip.w <= 0.00001F) {
            return null;
        }
        // The perspective divide gives normalised x and y, with z fixed at 0. Only the ray through
        // that screen point matters, because its length is rescaled below.
        Vector4f view = projectionInverse.transform(new Vector4f(clip.x / clip.w, clip.y / clip.w, 0.0F, 1.0F));
        if (!Float.isFinite(view.w) || Math.abs(view.w) < 0.00001F) {
            return null;
        }
        view.div(view.w);
        // In view space the camera looks down negative z, so a z at or above zero means the point
        // is not in front of the camera.
        if (!Float.isFinite(view.z) || view.z >= -0.00001F) {
            return null;
        }
        // Rescale the view-space ray so it reaches the requested depth
        float scale = -viewDepth / view.z;
        // For example, a view z of -0.5 with depth 2 gives scale 4, so x and y grow fourfold and z
        // becomes exactly -2.
        view.set(view.x * scale, view.y * scale, -viewDepth, 1.0F);
        modelViewInverse.transform(view);
        // The inverse model-view yields an offset from the camera, not an absolute position, so
        // the camera position is added back.
        Vec3 world = cameraPosition.m_82520_(view.x, view.y, view.z);
        return Double.isFinite(world.m_82556_()) ? world : null;
    }
}
