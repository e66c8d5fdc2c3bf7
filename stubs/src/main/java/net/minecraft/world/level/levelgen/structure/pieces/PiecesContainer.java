// Stand-in for net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer (host/library type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure.pieces;

public class PiecesContainer {
}
