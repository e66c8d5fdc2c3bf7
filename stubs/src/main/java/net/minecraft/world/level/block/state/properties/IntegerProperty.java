// Stand-in for net.minecraft.world.level.block.state.properties.IntegerProperty (host/library type; only what the mod uses).
package net.minecraft.world.level.block.state.properties;

public class IntegerProperty {
}
