// Stand-in for net.minecraft.client.renderer.MultiBufferSource (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    public class BufferSource {
    }
}
