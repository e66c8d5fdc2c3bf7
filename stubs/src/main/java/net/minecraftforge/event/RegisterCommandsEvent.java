// Stand-in for net.minecraftforge.event.RegisterCommandsEvent (host/library type; only what the mod uses).
package net.minecraftforge.event;

public class RegisterCommandsEvent {
}
