// Stand-in for net.minecraft.client.renderer.block.model.ItemOverrides (host/library type; only what the mod uses).
package net.minecraft.client.renderer.block.model;

public class ItemOverrides {
}
