// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure.pieces;

import java.util.List;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public record PiecesContainer(List<StructurePiece> f_192741_) {
    public boolean m_192751_() {
        return f_192741_.isEmpty();
    }

    /** The smallest box holding every piece's box. */
    public BoundingBox m_192758_() {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (StructurePiece piece : f_192741_) {
            BoundingBox box = piece.m_73547_();
            minX = Math.min(minX, box.m_162395_());
            minY = Math.min(minY, box.m_162396_());
            minZ = Math.min(minZ, box.m_162398_());
            maxX = Math.max(maxX, box.m_162399_());
            maxY = Math.max(maxY, box.m_162400_());
            maxZ = Math.max(maxZ, box.m_162401_());
        }
        if (f_192741_.isEmpty()) throw new IllegalStateException("Unable to calculate boundingbox without pieces");
        return new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
