// Stand-in for net.minecraft.client.resources.sounds.SimpleSoundInstance (host/library type; only what the mod uses).
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance {
}
