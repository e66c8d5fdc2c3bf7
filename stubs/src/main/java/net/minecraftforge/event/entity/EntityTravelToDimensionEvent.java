// Stand-in for net.minecraftforge.event.entity.EntityTravelToDimensionEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity;

public class EntityTravelToDimensionEvent {
}
