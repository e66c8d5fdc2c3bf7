// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent (host/library type; only what the mod uses).
package net.minecraftforge.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
