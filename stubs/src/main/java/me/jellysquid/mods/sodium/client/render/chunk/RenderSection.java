// Stand-in for Embeddium's me.jellysquid.mods.sodium.client.render.chunk.RenderSection (renderer mod API; only what the mod uses).
package me.jellysquid.mods.sodium.client.render.chunk;

/** One 16x16x16 section as the renderer tracks it. */
public class RenderSection {
    private int lastVisibleFrame;
    private int incomingDirections;
    private int lastBuiltFrame;
    private int lastSubmittedFrame;
    private ChunkUpdateType pendingUpdate;

    public int getLastVisibleFrame() {
        return lastVisibleFrame;
    }

    public int getIncomingDirections() {
        return incomingDirections;
    }

    public int getLastBuiltFrame() {
        return lastBuiltFrame;
    }

    public int getLastSubmittedFrame() {
        return lastSubmittedFrame;
    }

    public ChunkUpdateType getPendingUpdate() {
        return pendingUpdate;
    }
}
