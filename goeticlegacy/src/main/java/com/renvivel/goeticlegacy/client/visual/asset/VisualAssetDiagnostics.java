/*
 * Snapshot of a store's generation together with its cached entries counted by state.
 */
package com.renvivel.goeticlegacy.client.visual.asset;

public record VisualAssetDiagnostics(long generation, int cachedAssets, int pendingAssets, int readyAssets, int failedAssets) {}
