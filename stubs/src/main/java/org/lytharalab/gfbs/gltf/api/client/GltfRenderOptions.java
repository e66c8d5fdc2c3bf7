// Stand-in for org.lytharalab.gfbs.gltf.api.client.GltfRenderOptions (host/library type; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client;

public class GltfRenderOptions {
    public static class LightMode {
    }
}
