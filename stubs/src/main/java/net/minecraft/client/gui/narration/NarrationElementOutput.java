// Stand-in for net.minecraft.client.gui.narration.NarrationElementOutput (host/library type; only what the mod uses).
package net.minecraft.client.gui.narration;

public class NarrationElementOutput {
}
