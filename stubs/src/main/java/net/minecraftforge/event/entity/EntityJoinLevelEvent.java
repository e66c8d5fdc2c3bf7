// Stand-in for net.minecraftforge.event.entity.EntityJoinLevelEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent {
}
