// Stand-in for net.minecraft.client.model.geom.builders.MeshDefinition (host/library type; only what the mod uses).
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
}
