// Stand-in for net.minecraft.client.KeyMapping (host/library type; only what the mod uses).
package net.minecraft.client;

public class KeyMapping {
}
