// Stand-in for net.minecraftforge.client.event.CustomizeGuiOverlayEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class CustomizeGuiOverlayEvent {
    public static class BossEventProgress {
    }
    public static class DebugText {
    }
}
