// Stand-in for net.minecraft.client.renderer.item.ItemPropertyFunction (host/library type; only what the mod uses).
package net.minecraft.client.renderer.item;

public class ItemPropertyFunction {
}
