// Stand-in for net.minecraft.server.packs.resources.ResourceManagerReloadListener (host/library type; only what the mod uses).
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
}
