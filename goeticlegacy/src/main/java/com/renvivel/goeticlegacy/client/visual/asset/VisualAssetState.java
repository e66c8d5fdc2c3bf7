/*
 * The states a cached asset, or a lease to one, can report.
 */
package com.renvivel.goeticlegacy.client.visual.asset;

public enum VisualAssetState { PENDING, READY, FAILED, STALE, CLOSED }
