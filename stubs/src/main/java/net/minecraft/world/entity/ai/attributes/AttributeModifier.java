// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeModifier (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    public static class Operation {
    }
}
