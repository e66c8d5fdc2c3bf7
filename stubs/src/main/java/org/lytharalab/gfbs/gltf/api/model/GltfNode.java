// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.model.GltfNode (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.model;

/**
 * A node of the scene graph: its parent (-1 for a root), child nodes, meshes, skin (-1 for none)
 * and its local transform, each part null when absent.
 */
public record GltfNode(String name, int parent, int[] children, int[] meshes, int skin, float[] translation,
        float[] rotation, float[] scale, float[] matrix, float[] weights) {
}
