// Stand-in for org.lytharalab.gfbs.gltf.api.client.ClientGltfApi (host/library type; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client;

public class ClientGltfApi {
}
