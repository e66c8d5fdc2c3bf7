// Stand-in for net.minecraft.client.renderer.Sheets (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

public class Sheets {
}
