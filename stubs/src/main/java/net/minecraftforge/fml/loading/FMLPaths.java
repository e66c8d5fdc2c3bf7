// Stand-in for net.minecraftforge.fml.loading.FMLPaths (host/library type; only what the mod uses).
package net.minecraftforge.fml.loading;

public class FMLPaths {
}
