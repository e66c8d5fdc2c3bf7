// Stand-in for net.minecraft.client.sounds.SoundBufferLibrary (host/library type; only what the mod uses).
package net.minecraft.client.sounds;

public class SoundBufferLibrary {
}
