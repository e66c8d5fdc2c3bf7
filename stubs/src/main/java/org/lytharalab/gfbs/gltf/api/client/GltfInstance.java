// Stand-in for org.lytharalab.gfbs.gltf.api.client.GltfInstance (host/library type; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client;

public class GltfInstance {
}
