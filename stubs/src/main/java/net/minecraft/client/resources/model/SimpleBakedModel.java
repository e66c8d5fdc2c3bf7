// Stand-in for net.minecraft.client.resources.model.SimpleBakedModel (host/library type; only what the mod uses).
package net.minecraft.client.resources.model;

public class SimpleBakedModel {
    public static class Builder {
    }
}
