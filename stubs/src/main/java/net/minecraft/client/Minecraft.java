// Stand-in for net.minecraft.client.Minecraft (host/library type; only what the mod uses).
package net.minecraft.client;

public class Minecraft {
}
