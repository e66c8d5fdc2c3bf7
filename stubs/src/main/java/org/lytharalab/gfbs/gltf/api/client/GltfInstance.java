// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.client.GltfInstance (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client;

import org.lytharalab.gfbs.gltf.api.animation.GltfAnimationPlayer;
import org.lytharalab.gfbs.gltf.api.client.node.GltfNodes;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;

/** One placed copy of an asset with its own node overrides, animation clock and render options. */
public class GltfInstance implements AutoCloseable {
    private final GltfAsset asset;
    private final GltfNodes nodes;
    private final GltfAnimationPlayer animations;
    private final GltfRenderOptions renderOptions = new GltfRenderOptions();
    private boolean closed;

    public GltfInstance(GltfAsset asset) {
        this.asset = asset;
        this.nodes = new GltfNodes(asset.nodes());
        this.animations = new GltfAnimationPlayer(asset.animations());
    }

    public GltfAsset asset() {
        return asset;
    }

    public GltfNodes nodes() {
        return nodes;
    }

    public GltfAnimationPlayer animations() {
        return animations;
    }

    public GltfRenderOptions renderOptions() {
        return renderOptions;
    }

    public void update(float deltaSeconds) {
        if (!closed) animations.update(deltaSeconds);
    }

    @Override
    public void close() {
        closed = true;
    }
}
