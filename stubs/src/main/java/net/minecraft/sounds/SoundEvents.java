// Stand-in for net.minecraft.sounds.SoundEvents (host/library type; only what the mod uses).
package net.minecraft.sounds;

public class SoundEvents {
}
