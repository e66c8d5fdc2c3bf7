// Stand-in for net.minecraftforge.event.AnvilUpdateEvent (host/library type; only what the mod uses).
package net.minecraftforge.event;

public class AnvilUpdateEvent {
}
