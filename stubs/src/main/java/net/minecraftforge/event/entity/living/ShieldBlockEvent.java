// Stand-in for net.minecraftforge.event.entity.living.ShieldBlockEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity.living;

public class ShieldBlockEvent {
}
