// Stand-in for net.minecraft.client.sounds.ChannelAccess (host/library type; only what the mod uses).
package net.minecraft.client.sounds;

public class ChannelAccess {
}
