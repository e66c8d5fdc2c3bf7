// Stand-in for net.minecraft.client.resources.model.ModelState (host/library type; only what the mod uses).
package net.minecraft.client.resources.model;

public class ModelState {
}
