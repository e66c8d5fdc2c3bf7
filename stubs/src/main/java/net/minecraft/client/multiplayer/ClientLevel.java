// Stand-in for net.minecraft.client.multiplayer.ClientLevel (host/library type; only what the mod uses).
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
