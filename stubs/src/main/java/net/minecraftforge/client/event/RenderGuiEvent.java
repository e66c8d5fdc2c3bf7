// Stand-in for net.minecraftforge.client.event.RenderGuiEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class RenderGuiEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
