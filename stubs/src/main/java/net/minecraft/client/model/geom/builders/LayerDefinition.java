// Stand-in for net.minecraft.client.model.geom.builders.LayerDefinition (host/library type; only what the mod uses).
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
}
