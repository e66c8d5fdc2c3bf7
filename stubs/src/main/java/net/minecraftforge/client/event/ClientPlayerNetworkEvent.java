// Stand-in for net.minecraftforge.client.event.ClientPlayerNetworkEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class ClientPlayerNetworkEvent {
    public static class Clone {
    }
    public static class LoggingIn {
    }
    public static class LoggingOut {
    }
}
