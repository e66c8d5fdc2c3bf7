// Stand-in for net.minecraft.client.multiplayer.MultiPlayerGameMode (host/library type; only what the mod uses).
package net.minecraft.client.multiplayer;

public class MultiPlayerGameMode {
}
