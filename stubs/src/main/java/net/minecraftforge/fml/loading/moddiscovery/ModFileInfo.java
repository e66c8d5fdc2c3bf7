// Stand-in for net.minecraftforge.fml.loading.moddiscovery.ModFileInfo (host/library type; only what the mod uses).
package net.minecraftforge.fml.loading.moddiscovery;

public class ModFileInfo {
}
