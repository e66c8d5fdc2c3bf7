// Stand-in for net.minecraft.world.BossEvent (host/library type; only what the mod uses).
package net.minecraft.world;

public class BossEvent {
    public static class BossBarColor {
    }
    public static class BossBarOverlay {
    }
}
