// Stand-in for net.minecraftforge.fml.ModList (host/library type; only what the mod uses).
package net.minecraftforge.fml;

public class ModList {
}
