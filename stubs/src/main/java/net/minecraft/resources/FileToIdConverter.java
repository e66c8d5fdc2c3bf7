// Stand-in for net.minecraft.resources.FileToIdConverter (host/library type; only what the mod uses).
package net.minecraft.resources;

public class FileToIdConverter {
}
