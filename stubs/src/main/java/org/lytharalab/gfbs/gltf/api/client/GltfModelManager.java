// Stand-in for gfbs' org.lytharalab.gfbs.gltf.api.client.GltfModelManager (glTF library API; only what the mod uses).
package org.lytharalab.gfbs.gltf.api.client;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import org.lytharalab.gfbs.gltf.api.io.GltfLoader;
import org.lytharalab.gfbs.gltf.api.model.GltfAsset;

/** Loads assets from the client's resources once and keeps them until invalidated. */
public class GltfModelManager {
    private final Map<ResourceLocation, CompletableFuture<GltfAsset>> cache = new ConcurrentHashMap<>();

    public CompletableFuture<GltfAsset> load(ResourceLocation id) {
        return cache.computeIfAbsent(id, key -> {
            try {
                return CompletableFuture.completedFuture(
                        GltfLoader.load(key, location -> Minecraft.m_91087_().m_91098_().m_215595_(location)));
            } catch (Exception | LinkageError e) {
                return CompletableFuture.failedFuture(e);
            }
        });
    }

    public void invalidate(ResourceLocation id) {
        cache.remove(id);
    }
}
