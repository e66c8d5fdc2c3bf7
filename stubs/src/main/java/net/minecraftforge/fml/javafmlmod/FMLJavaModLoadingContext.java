// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (host/library type; only what the mod uses).
package net.minecraftforge.fml.javafmlmod;

public class FMLJavaModLoadingContext {
}
