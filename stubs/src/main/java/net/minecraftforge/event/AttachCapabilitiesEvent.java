// Stand-in for net.minecraftforge.event.AttachCapabilitiesEvent (host/library type; only what the mod uses).
package net.minecraftforge.event;

public class AttachCapabilitiesEvent<T> {
}
