// Stand-in for org.lytharalab.gfbs.gltf.api.client.GltfRenderer (host/library type; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client;

public class GltfRenderer {
}
