// Stand-in for net.minecraftforge.client.event.RenderGuiOverlayEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class RenderGuiOverlayEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
