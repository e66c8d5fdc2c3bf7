// Stand-in for Sodium's net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter (renderer mod API; only what the mod uses).
package net.caffeinemc.mods.sodium.api.vertex.buffer;

import net.caffeinemc.mods.sodium.api.vertex.format.VertexFormatDescription;
import org.lwjgl.system.MemoryStack;

/** A vertex sink that takes whole batches of packed vertices from memory. */
public interface VertexBufferWriter {
    void push(MemoryStack stack, long pointer, int count, VertexFormatDescription format);

    /** Whether {@link #push} may be used on this writer; a writer implementing it can. */
    default boolean canUseIntrinsics() {
        return true;
    }
}
