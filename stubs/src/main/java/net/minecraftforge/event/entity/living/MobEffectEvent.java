// Stand-in for net.minecraftforge.event.entity.living.MobEffectEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity.living;

public class MobEffectEvent {
    public static class Added {
    }
    public static class Applicable {
    }
    public static class Expired {
    }
    public static class Remove {
    }
}
