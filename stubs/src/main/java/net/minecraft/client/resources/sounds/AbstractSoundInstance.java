// Stand-in for net.minecraft.client.resources.sounds.AbstractSoundInstance (host/library type; only what the mod uses).
package net.minecraft.client.resources.sounds;

public class AbstractSoundInstance {
}
