// Stand-in for net.minecraft.sounds.SoundSource (host/library type; only what the mod uses).
package net.minecraft.sounds;

public class SoundSource {
}
