// Stand-in for net.minecraft.client.gui.narration.NarrationElementOutput (host/library type; only what the mod uses).
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Receives the narration text of a GUI element, by kind. */
public interface NarrationElementOutput {
    void m_169146_(NarratedElementType type, Component contents);
}
