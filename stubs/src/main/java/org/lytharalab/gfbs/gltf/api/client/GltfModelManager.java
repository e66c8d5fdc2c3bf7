// Stand-in for org.lytharalab.gfbs.gltf.api.client.GltfModelManager (host/library type; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client;

public class GltfModelManager {
}
