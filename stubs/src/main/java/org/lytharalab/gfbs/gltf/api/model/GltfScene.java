// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.model.GltfScene (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.model;

/** A scene: the indices of its root nodes. */
public record GltfScene(String name, int[] rootNodes) {
}
