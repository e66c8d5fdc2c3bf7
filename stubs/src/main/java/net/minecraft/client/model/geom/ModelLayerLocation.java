// Stand-in for net.minecraft.client.model.geom.ModelLayerLocation (host/library type; only what the mod uses).
package net.minecraft.client.model.geom;

public class ModelLayerLocation {
}
