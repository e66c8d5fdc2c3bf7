// Stand-in for net.minecraft.client.StringSplitter (host/library type; only what the mod uses).
package net.minecraft.client;

public class StringSplitter {
}
