// Stand-in for net.minecraft.client.sounds.SoundManager (host/library type; only what the mod uses).
package net.minecraft.client.sounds;

public class SoundManager {
}
