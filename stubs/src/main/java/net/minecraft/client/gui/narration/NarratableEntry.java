// Stand-in for net.minecraft.client.gui.narration.NarratableEntry (host/library type; only what the mod uses).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    default void m_142291_(NarrationElementOutput output) {
    }
}
