// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.client.node.GltfNodeState (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client.node;

/** The overrides an instance keeps for one node: transform, visibility and morph weights (null when not set). */
public class GltfNodeState {
    private final String path;
    private float[] translation;
    private float[] rotation;
    private float[] scale;
    private boolean selfVisible = true;
    private float[] morphWeights;

    public GltfNodeState(String path) {
        this.path = path;
    }

    public String path() {
        return path;
    }

    public void translation(float x, float y, float z) {
        translation = new float[] {x, y, z};
    }

    public void rotation(float x, float y, float z, float w) {
        rotation = new float[] {x, y, z, w};
    }

    public void scale(float x, float y, float z) {
        scale = new float[] {x, y, z};
    }

    public void selfVisible(boolean visible) {
        selfVisible = visible;
    }

    public void morphWeights(float... weights) {
        morphWeights = weights.clone();
    }

    public void clearMorphWeights() {
        morphWeights = null;
    }

    public void clearTransformOverrides() {
        translation = null;
        rotation = null;
        scale = null;
    }
}
