// Stand-in for net.minecraftforge.client.event.RenderHandEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class RenderHandEvent {
}
