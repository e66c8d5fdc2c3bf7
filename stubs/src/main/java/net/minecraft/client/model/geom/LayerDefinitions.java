// Stand-in for net.minecraft.client.model.geom.LayerDefinitions (host/library type; only what the mod uses).
package net.minecraft.client.model.geom;

public class LayerDefinitions {
}
