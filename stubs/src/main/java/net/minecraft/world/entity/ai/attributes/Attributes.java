// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes (host/library type; only what the mod uses).
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
}
