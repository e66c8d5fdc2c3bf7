// Stand-in for net.minecraft.world.item.CreativeModeTab (host/library type; only what the mod uses).
package net.minecraft.world.item;

public class CreativeModeTab {
    public static class ItemDisplayParameters {
    }
    public static class Output {
    }
}
