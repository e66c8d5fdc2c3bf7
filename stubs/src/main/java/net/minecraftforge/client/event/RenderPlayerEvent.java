// Stand-in for net.minecraftforge.client.event.RenderPlayerEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class RenderPlayerEvent {
    public static class Pre {
    }
}
