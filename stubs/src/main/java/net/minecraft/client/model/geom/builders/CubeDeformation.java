// Stand-in for net.minecraft.client.model.geom.builders.CubeDeformation (host/library type; only what the mod uses).
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
}
