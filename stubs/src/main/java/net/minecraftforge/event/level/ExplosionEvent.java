// Stand-in for net.minecraftforge.event.level.ExplosionEvent (host/library type; only what the mod uses).
package net.minecraftforge.event.level;

public class ExplosionEvent {
    public static class Detonate {
    }
}
