// Stand-in for net.minecraft.client.renderer.texture.SpriteTicker (host/library type; only what the mod uses).
package net.minecraft.client.renderer.texture;

/** Advances an animated sprite and uploads its frame at the sprite's atlas position. */
public interface SpriteTicker extends AutoCloseable {
    void m_247697_(int x, int y);

    @Override
    void close();
}
