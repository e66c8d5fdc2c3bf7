// Stand-in for me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion (host/library type; only what the mod uses).
package me.jellysquid.mods.sodium.client.render.chunk.region;

public class RenderRegion {
}
