// Stand-in for Embeddium's me.jellysquid.mods.sodium.client.render.chunk.lists.VisibleChunkCollector (renderer mod API; only what the mod uses).
package me.jellysquid.mods.sodium.client.render.chunk.lists;

/** Collects the visible sections of a frame into per-region lists. */
public class VisibleChunkCollector {
}
