// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent (host type; posted by the host on the mod bus).
package net.minecraftforge.fml.event.lifecycle;

public class InterModEnqueueEvent extends ParallelDispatchEvent {
}
