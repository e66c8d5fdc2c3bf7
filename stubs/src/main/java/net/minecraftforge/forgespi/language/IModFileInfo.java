// Stand-in for net.minecraftforge.forgespi.language.IModFileInfo (host/library type; only what the mod uses).
package net.minecraftforge.forgespi.language;

public class IModFileInfo {
}
