// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.model.GltfAnimation (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.model;

/** An animation clip: its name and length in seconds. */
public record GltfAnimation(String name, float duration) {
}
