// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.model.GltfMaterial (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.model;

/** A material: base colour factor (RGBA) and whether both faces are drawn. */
public record GltfMaterial(String name, float[] baseColorFactor, boolean doubleSided) {
    /** The material glTF assumes when a primitive names none: plain white, one-sided. */
    public static GltfMaterial defaultMaterial() {
        return new GltfMaterial("default", new float[] {1.0F, 1.0F, 1.0F, 1.0F}, false);
    }
}
