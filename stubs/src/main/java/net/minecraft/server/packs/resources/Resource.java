// Stand-in for net.minecraft.server.packs.resources.Resource (host/library type; only what the mod uses).
package net.minecraft.server.packs.resources;

public class Resource {
}
