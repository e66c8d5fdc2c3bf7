// Stand-in for net.minecraft.client.resources.model.ModelResourceLocation (host/library type; only what the mod uses).
package net.minecraft.client.resources.model;

public class ModelResourceLocation {
}
