// Stand-in for net.minecraft.server.packs.resources.PreparableReloadListener (host/library type; only what the mod uses).
package net.minecraft.server.packs.resources;

public class PreparableReloadListener {
    public static class PreparationBarrier {
    }
}
