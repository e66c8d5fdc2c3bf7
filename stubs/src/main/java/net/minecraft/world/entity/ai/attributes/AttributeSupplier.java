// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeSupplier (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.attributes;

public class AttributeSupplier {
    public static class Builder {
    }
}
