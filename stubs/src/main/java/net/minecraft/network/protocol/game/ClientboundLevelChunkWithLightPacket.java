// Stand-in for net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket (host/library type; only what the mod uses).
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final LevelChunk chunk;
    private final BitSet skyChangedLightSectionFilter;
    private final BitSet blockChangedLightSectionFilter;

    /** {@code lightEngine}: the level's light engine (no light data is carried by the stand-in). */
    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, Object lightEngine, BitSet skyChangedLightSectionFilter, BitSet blockChangedLightSectionFilter) {
        this.chunk = chunk;
        this.skyChangedLightSectionFilter = skyChangedLightSectionFilter;
        this.blockChangedLightSectionFilter = blockChangedLightSectionFilter;
    }
}
