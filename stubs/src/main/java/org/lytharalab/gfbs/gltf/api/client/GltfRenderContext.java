// Stand-in for org.lytharalab.gfbs.gltf.api.client.GltfRenderContext (host/library type; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client;

public class GltfRenderContext {
}
