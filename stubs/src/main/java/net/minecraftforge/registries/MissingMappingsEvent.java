// Stand-in for net.minecraftforge.registries.MissingMappingsEvent (host/library type; only what the mod uses).
package net.minecraftforge.registries;

public class MissingMappingsEvent {
    public static class Mapping<T> {
    }
}
