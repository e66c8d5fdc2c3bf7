// Stand-in for me.jellysquid.mods.sodium.client.render.chunk.RenderSectionManager (host/library type; only what the mod uses).
package me.jellysquid.mods.sodium.client.render.chunk;

public class RenderSectionManager {
}
