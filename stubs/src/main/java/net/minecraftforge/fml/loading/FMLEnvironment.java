// Stand-in for net.minecraftforge.fml.loading.FMLEnvironment (host/library type; only what the mod uses).
package net.minecraftforge.fml.loading;

public class FMLEnvironment {
}
