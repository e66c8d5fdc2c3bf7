// Stand-in for net.minecraft.client.renderer.RenderType (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

public class RenderType {
    public static class CompositeState {
    }
}
