// Stand-in for net.minecraftforge.event.AddReloadListenerEvent (host/library type; only what the mod uses).
package net.minecraftforge.event;

public class AddReloadListenerEvent {
}
