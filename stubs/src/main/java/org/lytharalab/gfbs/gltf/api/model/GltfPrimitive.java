// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.model.GltfPrimitive (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.model;

import java.util.List;

/**
 * One drawable part of a mesh: vertex attributes as flat arrays (3 floats a position/normal,
 * 4 a tangent/colour/joint set/weight set, 2 a texture coordinate), optional indices and
 * morph target positions. Absent attributes are null.
 */
public record GltfPrimitive(PrimitiveMode mode, int material, int vertexCount, float[] positions, float[] normals,
        float[] tangents, float[] texCoords0, float[] texCoords1, float[] colors, int[] joints, float[] weights,
        int[] indices, List<float[]> morphTargets) {
}
