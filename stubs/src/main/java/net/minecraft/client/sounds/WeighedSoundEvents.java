// Stand-in for net.minecraft.client.sounds.WeighedSoundEvents (host/library type; only what the mod uses).
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
