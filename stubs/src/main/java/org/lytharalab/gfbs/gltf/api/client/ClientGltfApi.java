// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.client.ClientGltfApi (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client;

/** Entry point of the client side of the glTF library. */
public final class ClientGltfApi {
    private static final GltfModelManager MODELS = new GltfModelManager();

    private ClientGltfApi() {
    }

    public static GltfModelManager models() {
        return MODELS;
    }
}
