// Stand-in for net.minecraftforge.event.entity.living.LivingEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity.living;

public class LivingEvent {
    public static class LivingTickEvent {
    }
}
