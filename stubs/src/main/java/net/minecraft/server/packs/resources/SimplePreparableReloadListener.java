// Stand-in for net.minecraft.server.packs.resources.SimplePreparableReloadListener (host/library type; only what the mod uses).
package net.minecraft.server.packs.resources;

public class SimplePreparableReloadListener<T> {
}
