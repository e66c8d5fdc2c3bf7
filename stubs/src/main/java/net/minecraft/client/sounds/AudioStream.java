// Stand-in for net.minecraft.client.sounds.AudioStream (host/library type; only what the mod uses).
package net.minecraft.client.sounds;

public interface AudioStream {
}
