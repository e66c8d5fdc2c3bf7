// Stand-in for net.minecraft.world.level.block.state.properties.Property (host/library type; only what the mod uses).
package net.minecraft.world.level.block.state.properties;

public class Property<T> {
}
