// Stand-in for Embeddium's me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion (renderer mod API; only what the mod uses).
package me.jellysquid.mods.sodium.client.render.chunk.region;

/** A block of chunk sections drawn together. */
public class RenderRegion {
}
