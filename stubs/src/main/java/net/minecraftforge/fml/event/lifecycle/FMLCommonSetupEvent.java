// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent (host/library type; only what the mod uses).
package net.minecraftforge.fml.event.lifecycle;

public class FMLCommonSetupEvent {
}
