// Stand-in for net.minecraftforge.event.RegisterGameTestsEvent (host/library type; only what the mod uses).
package net.minecraftforge.event;

public class RegisterGameTestsEvent {
}
