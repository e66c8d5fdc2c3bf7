// Stand-in for net.minecraft.client.model.geom.builders.PartDefinition (host/library type; only what the mod uses).
package net.minecraft.client.model.geom.builders;

public class PartDefinition {
}
