// Stand-in for net.minecraftforge.client.model.geometry.IGeometryBakingContext (host/library type; only what the mod uses).
package net.minecraftforge.client.model.geometry;

public class IGeometryBakingContext {
}
