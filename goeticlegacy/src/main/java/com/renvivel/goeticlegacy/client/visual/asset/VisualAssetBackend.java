package com.renvivel.goeticlegacy.client.visual.asset;

import net.minecraft.resources.ResourceLocation;

/**
 * Backend-neutral owner of loaded asset descriptions and cache generations.
 * Lease retention is explicit; closing a handle never invalidates another lease.
 * Generation advances invalidate every cached entry, but loading each entry
 * remains lazy.
 */
public interface VisualAssetBackend extends AutoCloseable {
    /**
     * Returns without waiting for the load; wait on the handle's ready() before createInstance.
     */
    VisualAssetHandle load(ResourceLocation assetId);
    VisualAssetInstance createInstance(VisualAssetHandle handle);
    void reload();
    VisualAssetDiagnostics diagnostics();
    @Override void close();
}
