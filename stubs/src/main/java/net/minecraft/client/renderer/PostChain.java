// Stand-in for net.minecraft.client.renderer.PostChain (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

/** A chain of post-processing passes, by name. */
public class PostChain implements AutoCloseable {
    private final String name;

    public PostChain(String name) {
        this.name = name;
    }

    @Override
    public void close() {
    }
}
