// Stand-in for net.minecraft.client.model.geom.EntityModelSet (host/library type; only what the mod uses).
package net.minecraft.client.model.geom;

public class EntityModelSet {
}
