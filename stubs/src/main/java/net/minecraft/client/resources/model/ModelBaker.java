// Stand-in for net.minecraft.client.resources.model.ModelBaker (host/library type; only what the mod uses).
package net.minecraft.client.resources.model;

public class ModelBaker {
}
