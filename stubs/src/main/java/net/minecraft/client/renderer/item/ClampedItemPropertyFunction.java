// Stand-in for net.minecraft.client.renderer.item.ClampedItemPropertyFunction (host/library type; only what the mod uses).
package net.minecraft.client.renderer.item;

public class ClampedItemPropertyFunction {
}
