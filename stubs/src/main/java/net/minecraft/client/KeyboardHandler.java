// Stand-in for net.minecraft.client.KeyboardHandler (host/library type; only what the mod uses).
package net.minecraft.client;

/** Holds the clipboard text in memory (there is no system clipboard here). */
public class KeyboardHandler {
    private String clipboard = "";

    public String m_90876_() {
        return clipboard;
    }

    public void m_90911_(String text) {
        this.clipboard = text == null ? "" : text;
    }
}
