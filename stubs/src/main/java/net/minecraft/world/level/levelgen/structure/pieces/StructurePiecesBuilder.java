// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

/** Collects the pieces of a structure start while it is planned. */
public class StructurePiecesBuilder {
    private final List<StructurePiece> pieces = new ArrayList<>();

    public void m_142679_(StructurePiece piece) {
        pieces.add(piece);
    }

    /** The first collected piece whose box overlaps the given one, or null. */
    public StructurePiece m_141921_(BoundingBox box) {
        for (StructurePiece piece : pieces) if (piece.m_73547_().m_71049_(box)) return piece;
        return null;
    }
}
