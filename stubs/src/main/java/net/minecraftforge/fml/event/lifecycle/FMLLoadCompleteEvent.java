// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent (host/library type; only what the mod uses).
package net.minecraftforge.fml.event.lifecycle;

public class FMLLoadCompleteEvent {
}
