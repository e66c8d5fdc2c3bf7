// Stand-in for net.minecraft.client.resources.sounds.SoundInstance (host/library type; only what the mod uses).
package net.minecraft.client.resources.sounds;

public class SoundInstance {
    public static class Attenuation {
    }
}
