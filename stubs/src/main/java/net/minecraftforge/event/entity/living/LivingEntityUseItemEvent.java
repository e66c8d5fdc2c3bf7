// Stand-in for net.minecraftforge.event.entity.living.LivingEntityUseItemEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity.living;

public class LivingEntityUseItemEvent {
    public static class Start {
    }
    public static class Stop {
    }
}
