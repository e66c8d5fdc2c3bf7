// Stand-in for net.minecraft.sounds.SoundEvent (host/library type; only what the mod uses).
package net.minecraft.sounds;

public class SoundEvent {
}
