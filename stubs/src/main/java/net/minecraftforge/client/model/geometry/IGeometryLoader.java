// Stand-in for net.minecraftforge.client.model.geometry.IGeometryLoader (host/library type; only what the mod uses).
package net.minecraftforge.client.model.geometry;

public interface IGeometryLoader<T> {
}
