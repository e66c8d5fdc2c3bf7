package com.renvivel.goeticlegacy.client.visual.runtime;

/** Counters reported by the world visual registry. */
public record WorldVisualDiagnostics(
		int objects,
		int pending,
		int active,
		int failed,
		int lastFrameDraws,
		int lastFrameDistanceCulled) {
}
