// Stand-in for net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent (host/library type; only what the mod uses).
package net.minecraftforge.client.event;

public class RegisterDimensionSpecialEffectsEvent {
}
