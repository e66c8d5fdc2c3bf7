// Stand-in for net.minecraft.core.Holder (host/library type; only what the mod uses).
package net.minecraft.core;

public class Holder<T> {
    public static class Reference<T> {
    }
}
