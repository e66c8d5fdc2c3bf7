// Stand-in for net.minecraftforge.fml.ModContainer (host/library type; only what the mod uses).
package net.minecraftforge.fml;

public class ModContainer {
}
