// Stand-in for net.minecraftforge.event.entity.living.LivingChangeTargetEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity.living;

public class LivingChangeTargetEvent {
    public static class LivingTargetType {
    }
}
