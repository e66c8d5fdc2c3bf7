// Stand-in for net.minecraftforge.client.model.QuadTransformers (host/library type; only what the mod uses).
package net.minecraftforge.client.model;

public class QuadTransformers {
}
