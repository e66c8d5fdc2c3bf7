// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructureStart (host type; only what the mod uses).
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

/** A structure planned to start in one chunk: its pieces and how many chunks refer to it. */
public class StructureStart {
    private final Structure structure;
    private final PiecesContainer pieceContainer;
    private final ChunkPos chunkPos;
    private int references;

    public StructureStart(Structure structure, ChunkPos chunkPos, int references, PiecesContainer pieceContainer) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.references = references;
        this.pieceContainer = pieceContainer;
    }

    public Structure m_226861_() {
        return structure;
    }

    public ChunkPos m_163625_() {
        return chunkPos;
    }

    public BoundingBox m_73601_() {
        return pieceContainer.m_192758_();
    }

    public boolean m_73603_() {
        return !pieceContainer.m_192751_();
    }

    public void m_73607_() {
        references++;
    }

    /** A start can be referenced while fewer references than its maximum (one) exist. */
    public boolean m_73606_() {
        return references < 1;
    }
}
