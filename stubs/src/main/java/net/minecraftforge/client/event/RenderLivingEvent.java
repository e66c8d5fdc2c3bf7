// Stand-in for net.minecraftforge.client.event.RenderLivingEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class RenderLivingEvent {
    public static class Post<T0, T1> {
    }
    public static class Pre<T0, T1> {
    }
}
