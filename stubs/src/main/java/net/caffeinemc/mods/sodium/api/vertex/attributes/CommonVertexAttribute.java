// Stand-in for net.caffeinemc.mods.sodium.api.vertex.attributes.CommonVertexAttribute (host/library type; only what the mod uses).
package net.caffeinemc.mods.sodium.api.vertex.attributes;

public class CommonVertexAttribute {
}
