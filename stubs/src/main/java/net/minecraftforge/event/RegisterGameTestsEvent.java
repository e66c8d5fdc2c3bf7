// Stand-in for Forge's net.minecraftforge.event.RegisterGameTestsEvent (host type; named only by copies of the mod that are not built).
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class RegisterGameTestsEvent extends Event {
}
