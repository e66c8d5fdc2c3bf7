// Stand-in for net.minecraftforge.client.event.ViewportEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class ViewportEvent {
    public static class ComputeCameraAngles {
    }
    public static class ComputeFogColor {
    }
    public static class ComputeFov {
    }
    public static class RenderFog {
    }
}
