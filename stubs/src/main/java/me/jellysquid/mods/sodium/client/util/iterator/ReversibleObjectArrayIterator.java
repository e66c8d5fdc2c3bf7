// Stand-in for me.jellysquid.mods.sodium.client.util.iterator.ReversibleObjectArrayIterator (host/library type; only what the mod uses).
package me.jellysquid.mods.sodium.client.util.iterator;

public class ReversibleObjectArrayIterator<T> {
}
