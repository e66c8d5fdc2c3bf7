// Stand-in for me.jellysquid.mods.sodium.client.render.chunk.lists.SortedRenderLists (host/library type; only what the mod uses).
package me.jellysquid.mods.sodium.client.render.chunk.lists;

public class SortedRenderLists {
}
