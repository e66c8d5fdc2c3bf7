// Stand-in for net.minecraftforge.fml.event.lifecycle.InterModEnqueueEvent (host/library type; only what the mod uses).
package net.minecraftforge.fml.event.lifecycle;

public class InterModEnqueueEvent {
}
