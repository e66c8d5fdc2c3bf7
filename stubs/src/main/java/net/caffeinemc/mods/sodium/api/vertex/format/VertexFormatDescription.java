// Stand-in for net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription (host/library type; only what the mod uses).
package net.caffeinemc.mods.sodium.api.vertex.format;

public class VertexFormatDescription {
}
