// Stand-in for net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter (host/library type; only what the mod uses).
package net.caffeinemc.mods.sodium.api.vertex.buffer;

public interface VertexBufferWriter {
}
