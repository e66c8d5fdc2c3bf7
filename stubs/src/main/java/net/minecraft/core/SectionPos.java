// Stand-in for net.minecraft.core.SectionPos (host/library type; only what the mod uses).
package net.minecraft.core;

public class SectionPos {
}
