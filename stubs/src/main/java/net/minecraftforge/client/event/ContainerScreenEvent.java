// Stand-in for net.minecraftforge.client.event.ContainerScreenEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class ContainerScreenEvent {
    public static class Render {
    }
}
