// Stand-in for net.minecraft.client.renderer.FogRenderer (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

public class FogRenderer {
    private static float fogRed;
    private static float fogGreen;
    private static float fogBlue;
    private static int targetBiomeFog;
    private static int previousBiomeFog;
    private static long biomeChangedTime;

    public enum FogMode {
        FOG_SKY, FOG_TERRAIN
    }
}
