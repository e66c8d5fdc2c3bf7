// Stand-in for net.minecraft.util.StringRepresentable (host/library type; only what the mod uses).
package net.minecraft.util;

public interface StringRepresentable {
}
