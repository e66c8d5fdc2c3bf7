// Stand-in for net.minecraft.world.entity.ai.attributes.Attribute (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
