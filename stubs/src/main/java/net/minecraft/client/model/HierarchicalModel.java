// Stand-in for net.minecraft.client.model.HierarchicalModel (host/library type; only what the mod uses).
package net.minecraft.client.model;

public class HierarchicalModel<T> {
}
