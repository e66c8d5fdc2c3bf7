// Stand-in for Minecraft's net.minecraft.world.level.gameevent.vibrations.VibrationSystem (host type; only what the mod uses).
package net.minecraft.world.level.gameevent.vibrations;

/** Blocks and entities that hear vibrations; the stand-in host sends none. */
public interface VibrationSystem {
    /** The listener that receives game events for a vibration user. */
    class Listener {
    }
}
