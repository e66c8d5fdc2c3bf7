// Stand-in for net.minecraft.client.model.Model (host/library type; only what the mod uses).
package net.minecraft.client.model;

public class Model {
}
