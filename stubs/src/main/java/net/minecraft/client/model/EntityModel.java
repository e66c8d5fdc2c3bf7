// Stand-in for net.minecraft.client.model.EntityModel (host/library type; only what the mod uses).
package net.minecraft.client.model;

public class EntityModel<T> {
}
