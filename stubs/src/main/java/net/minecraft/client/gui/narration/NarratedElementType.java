// Stand-in for net.minecraft.client.gui.narration.NarratedElementType (host/library type; only what the mod uses).
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, POSITION, HINT, USAGE
}
