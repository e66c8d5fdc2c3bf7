// Stand-in for Embeddium's me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType (renderer mod API; only what the mod uses).
package me.jellysquid.mods.sodium.client.render.chunk;

/** The kinds of section rebuild the renderer queues. */
public enum ChunkUpdateType {
}
