// Stand-in for net.minecraftforge.common.util.LazyOptional (host/library type; only what the mod uses).
package net.minecraftforge.common.util;

public class LazyOptional<T> {
}
