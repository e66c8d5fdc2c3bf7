// Stand-in for net.minecraft.client.sounds.SoundEngine (host/library type; only what the mod uses).
package net.minecraft.client.sounds;

public class SoundEngine {
}
