// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent (host type; posted by the host on the mod bus).
package net.minecraftforge.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
}
