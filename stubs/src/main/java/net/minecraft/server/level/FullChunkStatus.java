// Stand-in for Minecraft's net.minecraft.server.level.FullChunkStatus (host type; only what the mod uses).
package net.minecraft.server.level;

public enum FullChunkStatus {
    INACCESSIBLE,
    FULL,
    BLOCK_TICKING,
    ENTITY_TICKING;

    public boolean m_287205_(FullChunkStatus other) {
        return ordinal() >= other.ordinal();
    }
}
