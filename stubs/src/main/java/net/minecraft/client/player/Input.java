// Stand-in for net.minecraft.client.player.Input (host/library type; only what the mod uses).
package net.minecraft.client.player;

public class Input {
}
