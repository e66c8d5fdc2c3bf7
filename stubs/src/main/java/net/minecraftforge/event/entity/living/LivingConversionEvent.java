// Stand-in for net.minecraftforge.event.entity.living.LivingConversionEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.entity.living;

public class LivingConversionEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
