// Stand-in for Embeddium's me.jellysquid.mods.sodium.client.render.chunk.lists.ChunkRenderList (renderer mod API; only what the mod uses).
package me.jellysquid.mods.sodium.client.render.chunk.lists;

import me.jellysquid.mods.sodium.client.render.chunk.region.RenderRegion;
import me.jellysquid.mods.sodium.client.util.iterator.ByteIterator;

/**
 * The visible sections of one region in one frame, as section indices within the region. The
 * stand-in renderer fills none, so the lists stay empty.
 */
public class ChunkRenderList {
    private final RenderRegion region;
    private final byte[] sectionsWithGeometry = new byte[0];
    private final byte[] sectionsWithSprites = new byte[0];
    private final byte[] sectionsWithEntities = new byte[0];
    private int lastVisibleFrame;

    public ChunkRenderList(RenderRegion region) {
        this.region = region;
    }

    public int getLastVisibleFrame() {
        return lastVisibleFrame;
    }

    public int size() {
        return sectionsWithGeometry.length;
    }

    public ByteIterator sectionsWithGeometryIterator(boolean reverse) {
        return iterator(sectionsWithGeometry, reverse);
    }

    public ByteIterator sectionsWithSpritesIterator() {
        return iterator(sectionsWithSprites, false);
    }

    public ByteIterator sectionsWithEntitiesIterator() {
        return iterator(sectionsWithEntities, false);
    }

    private static ByteIterator iterator(byte[] bytes, boolean reverse) {
        return new ByteIterator() {
            private int index = reverse ? bytes.length - 1 : 0;

            @Override
            public boolean hasNext() {
                return reverse ? index >= 0 : index < bytes.length;
            }

            @Override
            public int nextByteAsInt() {
                int value = bytes[index] & 0xFF;
                index += reverse ? -1 : 1;
                return value;
            }
        };
    }
}
