// Stand-in for net.minecraftforge.fml.config.ModConfig (host/library type; only what the mod uses).
package net.minecraftforge.fml.config;

public class ModConfig {
    public static class Type {
    }
}
