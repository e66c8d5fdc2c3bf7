// Stand-in for net.minecraft.client.renderer.FogRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

public class FogRenderer {
    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}
