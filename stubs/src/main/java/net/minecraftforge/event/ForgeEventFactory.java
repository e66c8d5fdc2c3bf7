// Stand-in for net.minecraftforge.event.ForgeEventFactory (host/library type; only what the mod uses).
package net.minecraftforge.event;

public class ForgeEventFactory {
}
