// Stand-in for net.minecraftforge.client.model.IModelBuilder (host/library type; only what the mod uses).
package net.minecraftforge.client.model;

public class IModelBuilder<T> {
}
