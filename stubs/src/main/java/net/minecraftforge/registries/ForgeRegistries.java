// Stand-in for net.minecraftforge.registries.ForgeRegistries (host/library type; only what the mod uses).
package net.minecraftforge.registries;

public class ForgeRegistries {
    public static class Keys {
    }
}
