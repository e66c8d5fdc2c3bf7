// Stand-in for Embeddium's me.jellysquid.mods.sodium.client.util.iterator.ReversibleObjectArrayIterator (renderer mod API; only what the mod uses).
package me.jellysquid.mods.sodium.client.util.iterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates the first elements of an array, forwards or backwards. */
public class ReversibleObjectArrayIterator<T> implements Iterator<T> {
    private final T[] elements;
    private final int step;
    private final int end;
    private int index;

    public ReversibleObjectArrayIterator(T[] elements, int size, boolean reverse) {
        this.elements = elements;
        this.step = reverse ? -1 : 1;
        this.index = reverse ? size - 1 : 0;
        this.end = reverse ? -1 : size;
    }

    @Override
    public boolean hasNext() {
        return index != end;
    }

    @Override
    public T next() {
        if (!hasNext()) throw new NoSuchElementException();
        T element = elements[index];
        index += step;
        return element;
    }
}
