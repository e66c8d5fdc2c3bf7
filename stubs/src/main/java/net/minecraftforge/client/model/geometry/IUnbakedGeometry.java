// Stand-in for Forge's net.minecraftforge.client.model.geometry.IUnbakedGeometry (host type; model geometry read from JSON, baked later).
package net.minecraftforge.client.model.geometry;

public interface IUnbakedGeometry<T extends IUnbakedGeometry<T>> {
}
