// Stand-in for net.minecraftforge.client.event.RenderTooltipEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class RenderTooltipEvent {
    public static class Color {
    }
    public static class GatherComponents {
    }
    public static class Pre {
    }
}
