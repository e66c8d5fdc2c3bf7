// Stand-in for net.minecraft.client.Options (host/library type; only what the mod uses).
package net.minecraft.client;

public class Options {
}
