// Stand-in for net.minecraft.client.renderer.RenderBuffers (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

public class RenderBuffers {
}
