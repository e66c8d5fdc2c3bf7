// Stand-in for net.minecraft.server.packs.resources.IoSupplier (host/library type; supplies a value that may fail with IOException).
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
