// Stand-in for net.minecraftforge.client.event.RenderLevelStageEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class RenderLevelStageEvent {
    public static class Stage {
    }
}
