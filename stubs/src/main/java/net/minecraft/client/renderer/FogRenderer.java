// Stand-in for net.minecraft.client.renderer.FogRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

public class FogRenderer {
    public static class FogMode {
    }
}
