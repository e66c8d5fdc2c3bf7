// Stand-in for net.minecraft.client.gui.components.EditBox (host/library type; only what the mod uses).
package net.minecraft.client.gui.components;

public class EditBox {
}
