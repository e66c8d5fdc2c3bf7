// Stand-in for net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer (host/library type; only what the mod uses).
package net.minecraft.client.renderer.entity.layers;

public class VillagerProfessionLayer {
}
