// Stand-in for Embeddium's me.jellysquid.mods.sodium.client.util.iterator.ByteIterator (renderer mod API; only what the mod uses).
package me.jellysquid.mods.sodium.client.util.iterator;

/** Iterates unsigned bytes. */
public interface ByteIterator {
    boolean hasNext();

    int nextByteAsInt();
}
