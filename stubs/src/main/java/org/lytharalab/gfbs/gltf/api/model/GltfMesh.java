// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.model.GltfMesh (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.model;

import java.util.List;

/** A mesh: its primitives and default morph weights (null when it has none). */
public record GltfMesh(String name, List<GltfPrimitive> primitives, float[] weights) {
}
