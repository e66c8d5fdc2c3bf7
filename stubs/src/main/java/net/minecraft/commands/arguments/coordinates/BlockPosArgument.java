// Stand-in for net.minecraft.commands.arguments.coordinates.BlockPosArgument (host/library type; only what the mod uses).
package net.minecraft.commands.arguments.coordinates;

public class BlockPosArgument {
}
