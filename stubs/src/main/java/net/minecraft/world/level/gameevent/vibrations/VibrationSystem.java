// Stand-in for net.minecraft.world.level.gameevent.vibrations.VibrationSystem (host/library type; only what the mod uses).
package net.minecraft.world.level.gameevent.vibrations;

public class VibrationSystem {
    public static class Listener {
    }
}
