// Stand-in for Embeddium's me.jellysquid.mods.sodium.client.render.chunk.lists.SortedRenderLists (renderer mod API; only what the mod uses).
package me.jellysquid.mods.sodium.client.render.chunk.lists;

import me.jellysquid.mods.sodium.client.util.iterator.ReversibleObjectArrayIterator;

/** The render lists of a frame, in draw order; the stand-in renderer fills none. */
public class SortedRenderLists {
    private final ChunkRenderList[] lists = new ChunkRenderList[0];

    public ReversibleObjectArrayIterator<ChunkRenderList> iterator(boolean reverse) {
        return new ReversibleObjectArrayIterator<>(lists, lists.length, reverse);
    }
}
