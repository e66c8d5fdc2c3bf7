// Stand-in for net.minecraftforge.client.event.RegisterColorHandlersEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class RegisterColorHandlersEvent {
    public static class Item {
    }
}
