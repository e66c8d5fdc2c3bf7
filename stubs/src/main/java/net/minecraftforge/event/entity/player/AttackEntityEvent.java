// Stand-in for net.minecraftforge.event.entity.player.AttackEntityEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity.player;

public class AttackEntityEvent {
}
