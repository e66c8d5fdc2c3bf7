// Stand-in for net.minecraft.client.renderer.PostChain (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

public class PostChain {
}
