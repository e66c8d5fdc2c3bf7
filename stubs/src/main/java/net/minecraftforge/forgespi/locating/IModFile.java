// Stand-in for net.minecraftforge.forgespi.locating.IModFile (host/library type; only what the mod uses).
package net.minecraftforge.forgespi.locating;

public class IModFile {
}
