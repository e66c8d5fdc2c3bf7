// Stand-in for net.minecraft.client.renderer.ViewArea (host/library type; only what the mod uses).
package net.minecraft.client.renderer;

public class ViewArea {
}
