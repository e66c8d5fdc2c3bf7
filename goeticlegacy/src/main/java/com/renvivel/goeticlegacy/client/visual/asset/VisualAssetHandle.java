/*
 * Read-only view of one leased asset: its id, generation, state, failure record, and a future
 * settled when loading ends.
 */
package com.renvivel.goeticlegacy.client.visual.asset;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.ResourceLocation;

public interface VisualAssetHandle extends AutoCloseable {
    ResourceLocation assetId();
    long generation();
    VisualAssetState state();
    Optional<VisualAssetFailure> failure();
    CompletableFuture<Void> ready();
    @Override void close();
}
