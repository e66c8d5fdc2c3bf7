// Stand-in for net.minecraft.client.resources.model.ModelBaker (host/library type; only what the mod uses).
package net.minecraft.client.resources.model;

/** What a model is baked with during model loading. */
public interface ModelBaker {
}
