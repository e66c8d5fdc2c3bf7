// Stand-in for net.minecraftforge.fml.loading.moddiscovery.ModInfo (host/library type; only what the mod uses).
package net.minecraftforge.fml.loading.moddiscovery;

public class ModInfo {
}
