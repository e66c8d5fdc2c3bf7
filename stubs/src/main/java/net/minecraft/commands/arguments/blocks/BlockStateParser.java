// Stand-in for net.minecraft.commands.arguments.blocks.BlockStateParser (host/library type; only what the mod uses).
package net.minecraft.commands.arguments.blocks;

public class BlockStateParser {
}
