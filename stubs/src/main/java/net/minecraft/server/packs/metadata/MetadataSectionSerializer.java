// Stand-in for net.minecraft.server.packs.metadata.MetadataSectionSerializer (host/library type; only what the mod uses).
package net.minecraft.server.packs.metadata;

public class MetadataSectionSerializer<T> {
}
