// Stand-in for net.minecraftforge.fml.event.config.ModConfigEvent (host/library type; only what the mod uses).
package net.minecraftforge.fml.event.config;

public class ModConfigEvent {
    public static class Loading {
    }
}
