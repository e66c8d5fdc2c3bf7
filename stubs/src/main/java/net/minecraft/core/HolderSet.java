// Stand-in for net.minecraft.core.HolderSet (host/library type; only what the mod uses).
package net.minecraft.core;

import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> m_203614_();

    static <T> HolderSet<T> m_205800_(List<? extends Holder<T>> contents) {
        return new Direct<>(List.copyOf(contents));
    }

    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override
        public Stream<Holder<T>> m_203614_() {
            return contents.stream();
        }

        @Override
        public java.util.Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }
}
