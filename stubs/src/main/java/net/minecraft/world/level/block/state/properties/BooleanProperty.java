// Stand-in for net.minecraft.world.level.block.state.properties.BooleanProperty (host/library type; only what the mod uses).
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty {
}
