// Stand-in for net.minecraft.client.renderer.DimensionSpecialEffects (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

public class DimensionSpecialEffects {
    public static class OverworldEffects {
    }
    public static class SkyType {
    }
}
