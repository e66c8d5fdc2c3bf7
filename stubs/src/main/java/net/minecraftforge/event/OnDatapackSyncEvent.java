// Stand-in for net.minecraftforge.event.OnDatapackSyncEvent (host/library type; only what the mod uses).
package net.minecraftforge.event;

public class OnDatapackSyncEvent {
}
