// Stand-in for net.minecraft.client.Screenshot (host/library type; only what the mod uses).
package net.minecraft.client;

public class Screenshot {
}
