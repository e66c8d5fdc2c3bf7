// Stand-in for net.minecraftforge.client.event.ScreenEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class ScreenEvent {
    public static class MouseButtonPressed {
    }
    public static class MouseScrolled {
    }
    public static class Render {
    }
}
