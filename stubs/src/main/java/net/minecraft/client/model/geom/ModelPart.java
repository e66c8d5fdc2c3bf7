// Stand-in for net.minecraft.client.model.geom.ModelPart (host/library type; only what the mod uses).
package net.minecraft.client.model.geom;

public class ModelPart {
    public static class Cube {
    }
}
