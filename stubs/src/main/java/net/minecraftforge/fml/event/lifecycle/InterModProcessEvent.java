// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.InterModProcessEvent (host type; posted by the host on the mod bus after InterModEnqueueEvent).
package net.minecraftforge.fml.event.lifecycle;

public class InterModProcessEvent extends ParallelDispatchEvent {
}
