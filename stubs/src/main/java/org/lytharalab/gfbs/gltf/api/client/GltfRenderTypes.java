// Stand-in for org.lytharalab.gfbs.gltf.api.client.GltfRenderTypes (host/library type; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client;

public class GltfRenderTypes {
    public static class Builder {
    }
}
